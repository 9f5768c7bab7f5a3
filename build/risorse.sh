#!/usr/bin/env bash
# Links the app's resources with those of the AARs through Debian's aapt (v1), as the Android build
# would: the resource APK that Robolectric reads, with the assets (stubs/assets), one R class for
# each library package with resources (compiled into the main classes; the app's own R.java is
# committed and stays), and com/android/tools/test_config.properties, through which Robolectric
# finds them.
# Usage: JAVA_HOME=<jdk> risorse.sh <cartella aar> <basedir> <target> <classi main> <classi test>
set -euo pipefail
aar_dir=$1 base=$2 target=$3 classi=$4 classi_test=$5
gen="$target/generated-r"
rm -rf "$gen" && mkdir -p "$gen"

sorgenti=() pacchetti=()
for dir in "$aar_dir"/main/*/; do
    if [ -d "$dir/res" ]; then
        # aapt v1 reads no <id> tag (it wants <item type="id">) and, with the framework of
        # Android 10, knows no android:lStar (API 31): that entry is added to the R classes below
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id ([^>]*)/>#<item type="id" \1/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
        sorgenti+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${sorgenti[@]}" \
    -A "$base/stubs/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/risorse.apk" -J "$gen" --extra-packages "$(IFS=:; echo "${pacchetti[*]}")"

rm "$gen/it/melrizo/pem/R.java"
# android:lStar (0x0101064c) goes back into ColorStateListItem, in id order, as on a newer framework
find "$gen" -name R.java -exec perl -0pi -e '
    s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x0101064c,/;
    s/(ColorStateListItem_alpha = )2;/${1}3;/;
    s/(ColorStateListItem_lStar = )3;/${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;/' {} +
find "$gen" -name R.java -print0 | xargs -0 "$JAVA_HOME/bin/javac" -nowarn -d "$classi"

mkdir -p "$classi_test/com/android/tools"
cat > "$classi_test/com/android/tools/test_config.properties" <<FINE
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/risorse.apk
android_custom_package=it.melrizo.pem
FINE
