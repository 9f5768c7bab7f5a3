/*
 * Stand-in for the Android host that opens the app: run under Robolectric by the README's start
 * command (mvn -B test -Dtest=AvvioApp). It registers the Keystore stand-in and, given
 * -Dmelrizo.referrer=<referrer>, installs the Play Store stand-in answering it, builds MainActivity
 * as Android opens it, runs the main looper until the WebView has loaded the page or txtStato
 * shows a failure, tells the WebViewClient the page finished (Robolectric's WebView does not),
 * prints what shows, what the page answers and the activation file, then destroys the activity.
 */
package it.melrizo.pem;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AvvioApp {

    @Test
    public void avvia() throws Exception {
        KeystoreAndroidSostitutivo.registra();
        // Senza la proprieta' il Play Store manca, come su un dispositivo che non lo ha
        String referrer = System.getProperty("melrizo.referrer");
        if (referrer != null) PlayStoreSostitutivo.installa(referrer);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity attivita = controller.get();
        WebView webView = attivita.findViewById(R.id.webView);
        TextView txtStato = attivita.findViewById(R.id.txtStato);
        ShadowWebView ombra = shadowOf(webView);

        attendiPaginaOFallimento(attivita, 120_000);
        String url = ombra.getLastLoadedUrl();
        if (url != null) ombra.getWebViewClient().onPageFinished(webView, url);

        System.out.println("txtStato: " + txtStato.getText());
        System.out.println("Schermata di avvio: "
                + visibile(attivita.findViewById(R.id.schermataAvvio))
                + ", WebView: " + visibile(webView));
        System.out.println("URL caricato: " + url);
        if (url != null) System.out.println(leggiPagina(url));
        File attivazione =
                new File(attivita.getFilesDir(), "melrizo-dati/melrizo_rt.sqlite.attivazione.txt");
        if (attivazione.isFile()) {
            System.out.print("File di attivazione: " + Files.readString(attivazione.toPath()));
        }
        controller.destroy();
    }

    /** Fa girare il looper finche' la WebView carica una pagina, l'avvio fallisce o scade il tempo. */
    static void attendiPaginaOFallimento(MainActivity attivita, long millisecondi)
            throws InterruptedException {
        WebView webView = attivita.findViewById(R.id.webView);
        TextView txtStato = attivita.findViewById(R.id.txtStato);
        long limite = System.currentTimeMillis() + millisecondi;
        while (shadowOf(webView).getLastLoadedUrl() == null
                && !txtStato.getText().toString().startsWith("Avvio non riuscito")
                && System.currentTimeMillis() < limite) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Il testo che il server risponde a quell'indirizzo. */
    static String leggiPagina(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String visibile(View vista) {
        return vista.getVisibility() == View.VISIBLE ? "visibile" : "nascosta";
    }
}
