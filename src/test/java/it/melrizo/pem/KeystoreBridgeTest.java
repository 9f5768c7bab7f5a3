/*
 * Tests of KeystoreBridgeServer over a real loopback socket. The first test uses the port
 * MainActivity hands to Node, which it reads back from the page's MELRIZO_KEYSTORE_PORTA line. It
 * checks encrypt/decrypt round trips, rejection of a tampered tag, and that destroying the
 * activity closes the port. The second test starts a bridge directly and checks that error answers
 * leave the connection usable. The in-memory Keystore class is registered before each test,
 * replacing any earlier provider with that name.
 */
package it.melrizo.pem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class KeystoreBridgeTest {

    private Socket socket;
    private BufferedReader in;
    private Writer out;

    @Before
    public void prima() {
        KeystoreAndroidSostitutivo.registra();
    }

    @After
    public void dopo() throws Exception {
        if (socket != null) socket.close();
        AvvioNodeTest.fermaNode();
    }

    private void collega(int porta) throws Exception {
        socket = new Socket(InetAddress.getLoopbackAddress(), porta);
        in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    /**
     * The bridge answers each line before it reads the next, so on one connection every answer
     * matches the request just sent.
     */
    private String chiedi(String richiesta) throws Exception {
        out.write(richiesta + "\n");
        out.flush();
        return in.readLine();
    }

    private static String b64(byte[] dati) {
        return Base64.getEncoder().encodeToString(dati);
    }

    @Test
    public void allaPortaPassataANodeCifraEDecifraEDopoOnDestroyEChiusa() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        AvvioApp.attendiPaginaOFallimento(controller.get(), 20_000);
        String pagina = AvvioApp.leggiPagina("http://127.0.0.1:9101/");
        Matcher porta = Pattern.compile("MELRIZO_KEYSTORE_PORTA=(\\d+)").matcher(pagina);
        assertTrue(pagina, porta.find());
        collega(Integer.parseInt(porta.group(1)));

        for (String testo : new String[]{"chiave di firma", "un'altra chiave"}) {
            String chiaro = b64(testo.getBytes(StandardCharsets.UTF_8));
            String cifrato = chiedi("CIFRA " + chiaro);
            // An answer that does not contain the plain text's Base64 rules out an echo. Two texts
            // in a row also show that the connection stays open between requests.
            assertTrue(cifrato, cifrato.startsWith("OK ") && !cifrato.contains(chiaro));
            assertEquals("OK " + chiaro, chiedi("DECIFRA " + cifrato.substring(3)));
        }
        // Encrypting one byte gives 12 IV bytes, 1 ciphertext byte and 16 tag bytes, 29 in all.
        // substring(3) drops "OK ", and flipping the low bit of the last tag byte must make
        // DECIFRA fail its tag check.
        byte[] manomesso =
                Base64.getDecoder().decode(chiedi("CIFRA " + b64(new byte[]{1})).substring(3));
        manomesso[manomesso.length - 1] ^= 1;
        assertTrue(chiedi("DECIFRA " + b64(manomesso)).startsWith("ERRORE "));
        socket.close();

        // After destroy the same port must refuse connections, so the activity's teardown is
        // expected to have closed the bridge.
        controller.destroy();
        assertThrows(ConnectException.class, () -> collega(Integer.parseInt(porta.group(1))));
    }

    @Test
    public void comandoSconosciutoEBase64ErratoDannoErroreELaConnessioneResta() throws Exception {
        KeystoreBridgeServer bridge = new KeystoreBridgeServer();
        bridge.avvia();
        try {
            collega(bridge.getPorta());
            assertEquals("ERRORE Comando sconosciuto: FIRMA", chiedi("FIRMA AAAA"));
            // "%%%" is not Base64, so the decoder throws inside rispondi. The CIFRA that follows
            // on the same socket must still succeed, proving the error did not close the
            // connection.
            assertTrue(chiedi("CIFRA %%%").startsWith("ERRORE "));
            assertTrue(chiedi("CIFRA AAAA").startsWith("OK "));
        } finally {
            bridge.ferma();
        }
    }
}
