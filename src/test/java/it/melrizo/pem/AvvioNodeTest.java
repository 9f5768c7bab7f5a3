/*
 * Robolectric tests of the Node.js start. Each test builds MainActivity and waits in
 * AvvioApp.attendiPaginaOFallimento until the WebView has loaded a URL or txtStato shows a
 * failure. It then checks the loaded address, the script copied under the files folder, the
 * environment the page reports and the switch from splash to WebView. fermaNode is shared with the
 * other test classes and runs after every test: each test starts a Node on port 9101, and the next
 * test starts its own.
 */
package it.melrizo.pem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AvvioNodeTest {

    /** Il node avviato sulla 9101 si ferma prima del test dopo, che ne avvia un altro. */
    static void fermaNode() throws Exception {
        // The static nodeStarted flag is cleared by reflection. The recreate test shows that while
        // this flag is set, a new activity does not start Node again, so without the reset the
        // next test would get no server of its own.
        Field avviato = MainActivity.class.getDeclaredField("nodeStarted");
        avviato.setAccessible(true);
        avviato.setBoolean(null, false);
        // Only threads named nodejs-mobile-thread are handled. The loop polls every 10 ms until
        // the thread has ended or this JVM has a child process, so a Node process that has not
        // spawned yet is not missed. Then every child of the JVM is killed forcibly, not only
        // Node, and join waits for the thread to end.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!"nodejs-mobile-thread".equals(t.getName())) continue;
            while (t.isAlive() && ProcessHandle.current().children().count() == 0) Thread.sleep(10);
            ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
            t.join();
        }
    }

    @After
    public void dopo() throws Exception {
        fermaNode();
    }

    /**
     * The wait is capped at 20 s and never reports which case ended it, so callers assert the
     * loaded URL themselves.
     */
    private static WebView avviaFinoAllaPagina(MainActivity attivita) throws InterruptedException {
        AvvioApp.attendiPaginaOFallimento(attivita, 20_000);
        return attivita.findViewById(R.id.webView);
    }

    @Test
    public void nodeEseguiServerRtCopiatoConLeVariabiliMelrizo() throws Exception {
        MainActivity attivita = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = avviaFinoAllaPagina(attivita);
        assertEquals("http://127.0.0.1:9101/", shadowOf(webView).getLastLoadedUrl());

        File dati = new File(attivita.getFilesDir(), "melrizo-dati");
        assertTrue(new File(attivita.getFilesDir(), "nodejs-project/rtEsterno/serverRt.js").isFile());
        // The page served on 9101 must echo the environment Node received. That covers the
        // database and receipt folder paths under files/melrizo-dati, the sale port and the
        // android platform.
        String pagina = AvvioApp.leggiPagina("http://127.0.0.1:9101/");
        assertTrue(pagina, pagina.contains("MELRIZO_RT_DB=" + new File(dati, "melrizo_rt.sqlite")));
        assertTrue(pagina.contains("MELRIZO_CARTELLA_SCONTRINI=" + new File(dati, "scontrini")));
        assertTrue(pagina.contains("MELRIZO_PEM_PORTA_VENDITA=9101"));
        assertTrue(pagina.contains("MELRIZO_PEM_PIATTAFORMA=android"));
    }

    @Test
    public void aPaginaCaricataLoSplashVaEMostraLaWebView() throws Exception {
        MainActivity attivita = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = avviaFinoAllaPagina(attivita);
        ShadowWebView ombra = shadowOf(webView);
        assertEquals("http://127.0.0.1:9101/", ombra.getLastLoadedUrl());
        // A URL is already loaded here, yet the WebView must still be GONE behind the splash until
        // the page reports finished.
        assertEquals(View.GONE, webView.getVisibility());

        // Il WebView di Robolectric non chiama onPageFinished: lo si fa qui, come farebbe Android
        ombra.getWebViewClient().onPageFinished(webView, ombra.getLastLoadedUrl());
        assertEquals(View.GONE, attivita.findViewById(R.id.schermataAvvio).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void ricreandoLAttivitaNodeNonRipartENonRicopiaIlProgetto() throws Exception {
        ActivityController<MainActivity> controllo =
                Robolectric.buildActivity(MainActivity.class).setup();
        avviaFinoAllaPagina(controllo.get());
        File script = new File(controllo.get().getFilesDir(),
                "nodejs-project/rtEsterno/serverRt.js");
        // Deleting the copied script exposes any second copy of the project: if recreating copied
        // it again, the file would reappear.
        assertTrue(script.delete());
        // The threads alive before recreate are saved so that only a Node thread started by the
        // recreation is joined. The existence check then runs only after such a start, and any
        // copy it made, has finished.
        Set<Thread> prima = Thread.getAllStackTraces().keySet();
        controllo.recreate();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("nodejs-mobile-thread".equals(t.getName()) && !prima.contains(t)) t.join();
        }
        assertFalse(script.exists());
        // The recreated activity must still reach the page, served by the Node that was started
        // before.
        WebView webView = avviaFinoAllaPagina(controllo.get());
        assertEquals("http://127.0.0.1:9101/", shadowOf(webView).getLastLoadedUrl());
    }
}
