/*
 * Tests of reading the install referrer on the first start. PlayStoreSostitutivo.installa sets the
 * referrer the service answers with, and each test checks the activation file under melrizo-dati
 * and the referrerLetto flag in the installazione preferences. A code found in the referrer must
 * be written as attivazione=<code> and a newline. Once the flag is set the referrer is not read
 * again, while a refused bind must leave the flag unset so the next start retries.
 */
package it.melrizo.pem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File fileAttivazione =
            new File(app.getFilesDir(), "melrizo-dati/melrizo_rt.sqlite.attivazione.txt");

    @After
    public void dopo() throws Exception {
        AvvioNodeTest.fermaNode();
    }

    /** Avvia MainActivity e lascia arrivare la risposta del servizio del referrer. */
    private void avvia() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean referrerLetto() {
        return app.getSharedPreferences("installazione", Context.MODE_PRIVATE)
                .getBoolean("referrerLetto", false);
    }

    @Test
    public void ilCodiceNelReferrerCodificatoFinisceNelFileDiAttivazione() throws Exception {
        // The activation pair sits URL-encoded in the referrer, %3D standing for =, so it must be
        // decoded before the code is found.
        PlayStoreSostitutivo.installa("utm_source=google&attivazione%3DAB12CD");
        avvia();
        assertEquals("attivazione=AB12CD\n",
                new String(Files.readAllBytes(fileAttivazione.toPath()), StandardCharsets.UTF_8));
        assertTrue(referrerLetto());
    }

    @Test
    public void senzaCodiceNessunFileEPoiNonSiRilegge() {
        PlayStoreSostitutivo.installa("utm_source=google");
        avvia();
        assertFalse(fileAttivazione.exists());
        assertTrue(referrerLetto());

        // This second referrer carries a code, but the flag set by the first start must keep it
        // unread, so still no file appears.
        PlayStoreSostitutivo.installa("attivazione=AB12CD");
        avvia();
        assertFalse(fileAttivazione.exists());
    }

    @Test
    public void nonSupportatoSiSegnaLetto() {
        // With a null referrer the flag must still end up set, so later starts do not keep asking.
        PlayStoreSostitutivo.installa(null);
        avvia();
        assertTrue(referrerLetto());
    }

    @Test
    public void unCollegamentoRifiutatoNonSiSegnaESiRiprovaAlProssimoAvvio() {
        PlayStoreSostitutivo.installa("attivazione=AB12CD");
        // bindService throws SecurityException during this start, so the connection is refused and
        // the flag must stay false.
        shadowOf(app).setThrowInBindService(new SecurityException());
        avvia();
        assertFalse(referrerLetto());

        shadowOf(app).setThrowInBindService(null);
        // The next start binds normally and must write the file from the same referrer.
        avvia();
        assertTrue(fileAttivazione.exists());
    }
}
