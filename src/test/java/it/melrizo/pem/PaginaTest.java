/*
 * Robolectric tests of what the page can ask of the host: saving PDFs and other files, opening
 * links, closing the app, native dialogs for alert and confirm, and the crash log. prima builds a
 * fresh MainActivity for each test and finds the app's external files folder; dopo stops the Node
 * that the activity started. The window.Android methods are called by reflection on the object the
 * WebView registered under "Android", with String arguments only, as page JavaScript would call
 * them.
 */
package it.melrizo.pem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** I compiti della pagina: window.Android, alert/confirm nativi e log dei crash. */
@RunWith(RobolectricTestRunner.class)
public class PaginaTest {

    private MainActivity attivita;
    private WebView webView;
    private File cartella;

    @Before
    public void prima() {
        attivita = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = attivita.findViewById(R.id.webView);
        // Both save methods write into this folder and crash logs land here too; the tests list it
        // or check that it stays empty.
        cartella = attivita.getExternalFilesDir(null);
    }

    @After
    public void dopo() throws Exception {
        AvvioNodeTest.fermaNode();
    }

    /** Chiama un metodo di window.Android come la pagina. */
    private void android(String metodo, String... argomenti) throws Exception {
        // getMethod looks the method up by name with one String parameter per argument, so a
        // bridge method taking other types would not be found. setAccessible lets the call through
        // when the bridge class itself is not public.
        Object ponte = shadowOf(webView).getJavascriptInterface("Android");
        Class<?>[] tipi = new Class<?>[argomenti.length];
        Arrays.fill(tipi, String.class);
        Method m = ponte.getClass().getMethod(metodo, tipi);
        m.setAccessible(true);
        m.invoke(ponte, (Object[]) argomenti);
    }

    private static String leggi(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void salvaPdfSalvaEApreIlFileConIlFileProvider() throws Exception {
        android("salvaPdf", "JVBERi0=", "ricevuta.pdf");
        assertEquals("%PDF-", leggi(new File(cartella, "ricevuta.pdf")));
        // The PDF must be opened through a content URI from the app's fileprovider with read
        // permission granted, not through a file path.
        Intent intento = shadowOf(attivita).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intento.getAction());
        assertEquals("application/pdf", intento.getType());
        assertEquals("content://it.melrizo.pem.fileprovider/file_esterni/ricevuta.pdf",
                intento.getDataString());
        assertTrue((intento.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void salvaFileSalvaEDiceDove() throws Exception {
        android("salvaFile", "Y2lhbw==", "nota.txt");
        File file = new File(cartella, "nota.txt");
        assertEquals("ciao", leggi(file));
        // The toast has to name the absolute path of the file just written.
        assertEquals("File salvato: " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void base64ErratoNomeVuotoONomeFuoriCartellaNonSalvanoNulla() throws Exception {
        String[][] metodi = {{"salvaPdf", "Salvataggio PDF non riuscito."},
                {"salvaFile", "Salvataggio del file non riuscito."}};
        // Three bad inputs are tried for each method: text that is not Base64, an empty name, and
        // a name climbing out of the folder with ../. Each must give only that method's failure
        // toast.
        String[][] casi = {{"non base64!", "a.pdf"}, {"JVBERi0=", ""}, {"JVBERi0=", "../x.pdf"}};
        for (String[] metodo : metodi) {
            for (String[] caso : casi) {
                // The reset keeps a toast from the previous case from passing for this one.
                ShadowToast.reset();
                android(metodo[0], caso);
                assertEquals(metodo[1], ShadowToast.getTextOfLatestToast());
            }
        }
        // Nothing may be written in the folder, nothing beside it where ../x.pdf would land, and
        // no viewer may be started.
        assertEquals(0, cartella.list().length);
        assertFalse(new File(cartella.getParentFile(), "x.pdf").exists());
        assertNull(shadowOf(attivita).getNextStartedActivity());
    }

    @Test
    public void apriUrlEsternoApreIlBrowserOAvvisaSeNessunoPuo() throws Exception {
        android("apriUrlEsterno", "https://esempio.it/");
        Intent intento = shadowOf(attivita).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intento.getAction());
        assertEquals("https://esempio.it/", intento.getDataString());
        assertTrue((intento.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // checkActivities(true) makes Robolectric's startActivity throw when no activity resolves
        // the intent, as on a device with no browser. That failure must turn into the toast.
        shadowOf(attivita.getApplication()).checkActivities(true);
        android("apriUrlEsterno", "https://esempio.it/");
        assertEquals("Impossibile aprire il link nel browser.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chiudiAppChiudeEUccideIlProcessoDopo300ms() throws Exception {
        android("chiudiApp");
        assertTrue(attivita.isFinishing());
        // The main looper clock moves 299 ms, then 1 ms more, so the process kill must wait the
        // full 300 ms after finish and no longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Mostra alert o confirm, lo chiude col pulsante dato (0 = indietro) e ne da' l'esito: true
     * confermato, false annullato (cancel() qui e' registrato dall'ombra di Robolectric).
     */
    private Boolean esito(boolean conferma, int pulsante) {
        // A one-cell array lets the lambda store the result. It stays null if neither confirm nor
        // cancel reaches the JsResult.
        Boolean[] esito = {null};
        JsResult risultato = new JsResult(r -> esito[0] = r.getResult());
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        if (conferma) client.onJsConfirm(webView, "", "Procedere?", risultato);
        else client.onJsAlert(webView, "", "Procedere?", risultato);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Procedere?", shadowOf(dialogo).getMessage());
        if (pulsante == 0) dialogo.onBackPressed();
        else dialogo.getButton(pulsante).performClick();
        // Idling runs the work the dialog button posted, so the JsResult is settled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(risultato).wasCancelled() ? Boolean.FALSE : esito[0];
    }

    @Test
    public void alertEConfirmDiventanoDialoghiNativi() {
        // The cases: confirm with OK gives true, with Cancel or back gives false; alert with OK
        // gives true, and with back also true. So an alert dismissed with back still counts as
        // acknowledged, not cancelled.
        assertEquals(true, esito(true, AlertDialog.BUTTON_POSITIVE));
        assertEquals(false, esito(true, AlertDialog.BUTTON_NEGATIVE));
        assertEquals(false, esito(true, 0));
        assertEquals(true, esito(false, AlertDialog.BUTTON_POSITIVE));
        assertEquals(true, esito(false, 0));
    }

    @Test
    public void unCrashInUnAltroThreadScriveIlLogEPassaAlGestorePrecedente() throws Exception {
        Thread.UncaughtExceptionHandler originale = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] ricevuta = {null};
        // This handler plays the previous default handler: the activity built afterwards must
        // write the log and then pass the exception on, which ricevuta checks.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> ricevuta[0] = e);
        try {
            // The activity is built only after the handler is set, so that this handler is the one
            // it finds in place and must hand crashes to.
            Robolectric.buildActivity(MainActivity.class).setup();
            Thread lavoro = new Thread(() -> {
                throw new IllegalStateException("guasto di prova");
            }, "lavoro");
            lavoro.start();
            lavoro.join();
            // Names are crash-, eight digits, a dash, six digits and .txt, and exactly one such
            // file must exist after a single crash.
            File[] log = cartella.listFiles((d, n) -> n.matches("crash-\\d{8}-\\d{6}\\.txt"));
            assertEquals(1, log.length);
            String testo = leggi(log[0]);
            assertTrue(testo.contains("Versione app: 1.0\n"));
            assertTrue(testo.contains("Dispositivo: " + Build.MANUFACTURER + " " + Build.MODEL));
            assertTrue(testo.contains("Contesto: thread lavoro\n"));
            assertTrue(testo.contains("IllegalStateException: guasto di prova"));
            assertEquals("guasto di prova", ricevuta[0].getMessage());
        } finally {
            // Restored in finally so later tests keep the JVM's own default handler even when an
            // assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(originale);
        }
    }
}
