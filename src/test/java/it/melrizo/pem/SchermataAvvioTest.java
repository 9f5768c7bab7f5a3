/*
 * Robolectric tests of the startup screen. Before the page loads, the splash and the status text
 * must show over a hidden WebView. The root view must take the window insets as padding. A failed
 * start must be reported in txtStato together with the path of a crash log.
 */
package it.melrizo.pem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SchermataAvvioTest {

    @After
    public void dopo() throws Exception {
        AvvioNodeTest.fermaNode();
    }

    @Test
    public void loSplashCopreLaWebViewNascostaERadicePrendeLeAree() {
        MainActivity attivita = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, attivita.findViewById(R.id.schermataAvvio).getVisibility());
        assertEquals(View.GONE, attivita.findViewById(R.id.webView).getVisibility());
        assertEquals(View.VISIBLE, attivita.findViewById(R.id.txtStato).getVisibility());

        View radice = attivita.findViewById(R.id.radice);
        // The worked insets are system bars 24 top and 48 bottom and a keyboard 300 bottom. The
        // expected padding of 24 top and 300 bottom means the bottom follows the keyboard's 300,
        // not the bars' 48.
        ViewCompat.dispatchApplyWindowInsets(radice, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .build());
        assertEquals(24, radice.getPaddingTop());
        assertEquals(300, radice.getPaddingBottom());
    }

    @Test
    public void unAvvioFallitoLoDiceInTxtStatoEScriveIlLogDiCrash() throws Exception {
        // Un file al posto della cartella del progetto Node fa fallire la copia degli asset
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "nodejs-project")
                .createNewFile());
        MainActivity attivita = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView txtStato = attivita.findViewById(R.id.txtStato);

        AvvioApp.attendiPaginaOFallimento(attivita, 10_000);
        // txtStato must hold three lines: the failure message, a label and the log file path,
        // which is then read straight from disk.
        String[] righe = txtStato.getText().toString().split("\n");
        assertEquals("Avvio non riuscito.", righe[0]);
        assertEquals("Log salvato in:", righe[1]);
        String log = new String(Files.readAllBytes(Paths.get(righe[2])), StandardCharsets.UTF_8);
        assertTrue(log.contains("Contesto: avvio Node.js"));
        // The splash stays visible after a failure, so the status message remains on screen.
        assertEquals(View.VISIBLE, attivita.findViewById(R.id.schermataAvvio).getVisibility());
    }
}
