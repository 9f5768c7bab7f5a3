/*
 * Stand-in for the Play Store, an app store these machines lack: under Robolectric it makes
 * com.android.vending known to the package manager, at a version the installreferrer client
 * accepts, with the referrer service that the client binds to. The service, an
 * IGetInstallReferrerService.Stub, answers the referrer string it was given. Installed without a
 * referrer it has no such service, and the client reports FEATURE_NOT_SUPPORTED; never installed,
 * the Play Store is absent. It grants nothing and checks nothing of its own.
 */
package it.melrizo.pem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.RuntimeEnvironment;

final class PlayStoreSostitutivo {

    static final ComponentName SERVIZIO = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private PlayStoreSostitutivo() {}

    /** Installa il Play Store; con referrer null senza il servizio del referrer. */
    static void installa(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pacchetto = new PackageInfo();
        pacchetto.packageName = SERVIZIO.getPackageName();
        pacchetto.versionCode = 80837300; // la versione minima che il client accetta
        shadowOf(app.getPackageManager()).installPackage(pacchetto);
        if (referrer == null) return;
        long installazione = System.currentTimeMillis() / 1000;
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVIZIO);
        shadowOf(app.getPackageManager()).addIntentFilterForService(SERVIZIO,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(SERVIZIO,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle richiesta) {
                        Bundle risposta = new Bundle();
                        risposta.putString("install_referrer", referrer);
                        risposta.putLong("install_begin_timestamp_seconds", installazione);
                        return risposta;
                    }
                });
    }
}
