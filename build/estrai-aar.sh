#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar/<ambito> (Maven has no unarchiver for them and
# puts none on a class path): each into its own folder (res/ for aapt), and its classes.jar and
# libs/*.jar into the class folder of that scope, as an APK holds them.
# Usage: JAVA_HOME=<jdk> estrai-aar.sh <cartella aar> <classi main> <classi test>
set -euo pipefail
jar="$JAVA_HOME/bin/jar"
aar_dir=$1
for ambito in main test; do
    if [ "$ambito" = main ]; then classi=$2; else classi=$3; fi
    mkdir -p "$classi"
    for aar in "$aar_dir/$ambito"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && "$jar" xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$j" ] && (cd "$classi" && "$jar" xf "$j")
        done
    done
    # The libraries' manifests and service files would only overwrite one another there
    rm -rf "$classi/META-INF"
done
