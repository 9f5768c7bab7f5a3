/*
 * Loopback bridge that lets the Node.js server keep its signing key protected by the Android
 * Keystore instead of in clear in SQLite. It listens on 127.0.0.1 on a port the system picks and
 * speaks a UTF-8 line protocol, one request a line and one answer a line, the connection staying
 * open for more:
 *   CIFRA <base64>    ->  OK <base64 of the 12-byte IV followed by ciphertext and tag>
 *   DECIFRA <base64>  ->  OK <base64 of the original bytes>
 *   anything else, bad Base64 or a ciphertext that fails its tag  ->  ERRORE <messaggio>
 * The AES-256-GCM key is created in the "AndroidKeyStore" provider on first use and never leaves it.
 */
package it.melrizo.pem;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Bridge sul loopback verso il Keystore di Android, usato da Node.js
 */
public class KeystoreBridgeServer {

    private static final String TAG = "MelriZoPem";
    private static final String PROVIDER_KEYSTORE = "AndroidKeyStore";
    /** Alias fisso della chiave AES nel Keystore. */
    private static final String ALIAS_CHIAVE = "melrizo_pem_chiave_firma";
    private static final String TRASFORMAZIONE = "AES/GCM/NoPadding";
    private static final int LUNGHEZZA_IV = 12;
    private static final int LUNGHEZZA_TAG_BIT = 128;

    private ServerSocket server;

    /** Apre la porta sul loopback e serve le connessioni su un thread in background. */
    public void avvia() throws IOException {
        // Port 0 lets the system pick a free port; getPorta reads it back.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accettazione = new Thread(this::accettaConnessioni, "keystore-bridge-thread");
        accettazione.setDaemon(true);
        accettazione.start();
    }

    public int getPorta() {
        return server.getLocalPort();
    }

    /** Chiude la porta: accept fallisce e il thread di accettazione termina. */
    public void ferma() {
        try {
            server.close();
        } catch (IOException ignorata) {
        }
    }

    private void accettaConnessioni() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                // One thread per connection, so a client that keeps its connection open does not
                // block the others.
                Thread servizio = new Thread(() -> servi(client), "keystore-bridge-client");
                servizio.setDaemon(true);
                servizio.start();
            } catch (IOException e) {
                return; // porta chiusa da ferma()
            }
        }
    }

    private void servi(Socket socket) {
        try (Socket client = socket;
             BufferedReader in = new BufferedReader(
                     new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8)) {
            String richiesta;
            while ((richiesta = in.readLine()) != null) {
                out.write(rispondi(richiesta) + "\n");
                out.flush();
            }
        } catch (IOException e) {
            Log.w(TAG, "Connessione al bridge Keystore interrotta", e);
        }
    }

    /** Una riga di richiesta, una riga di risposta; ogni errore diventa ERRORE e la connessione resta. */
    private String rispondi(String richiesta) {
        try {
            int spazio = richiesta.indexOf(' ');
            String comando = spazio < 0 ? richiesta : richiesta.substring(0, spazio);
            if (!"CIFRA".equals(comando) && !"DECIFRA".equals(comando)) {
                return "ERRORE Comando sconosciuto: " + comando;
            }
            // Base64.getDecoder throws IllegalArgumentException on malformed input.
            byte[] dati = Base64.getDecoder().decode(spazio < 0 ? "" : richiesta.substring(spazio + 1));
            byte[] risultato = "CIFRA".equals(comando) ? cifra(dati) : decifra(dati);
            return "OK " + Base64.getEncoder().encodeToString(risultato);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            return "ERRORE " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    private byte[] cifra(byte[] testo) throws GeneralSecurityException, IOException {
        Cipher cifrario = Cipher.getInstance(TRASFORMAZIONE);
        // No IV is given: the Keystore picks a fresh random one for every encryption.
        cifrario.init(Cipher.ENCRYPT_MODE, chiave());
        byte[] iv = cifrario.getIV();
        byte[] cifrato = cifrario.doFinal(testo);
        byte[] risultato = Arrays.copyOf(iv, iv.length + cifrato.length);
        System.arraycopy(cifrato, 0, risultato, iv.length, cifrato.length);
        return risultato;
    }

    private byte[] decifra(byte[] dati) throws GeneralSecurityException, IOException {
        Cipher cifrario = Cipher.getInstance(TRASFORMAZIONE);
        cifrario.init(Cipher.DECRYPT_MODE, chiave(),
                new GCMParameterSpec(LUNGHEZZA_TAG_BIT, dati, 0, LUNGHEZZA_IV));
        // Fewer than 12 bytes throw IllegalArgumentException, a wrong tag AEADBadTagException.
        return cifrario.doFinal(dati, LUNGHEZZA_IV, dati.length - LUNGHEZZA_IV);
    }

    /** La chiave AES del Keystore, creata al primo uso; synchronized perche' ogni client ha un thread. */
    private synchronized SecretKey chiave() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER_KEYSTORE);
        keyStore.load(null);
        Key esistente = keyStore.getKey(ALIAS_CHIAVE, null);
        if (esistente instanceof SecretKey) return (SecretKey) esistente;

        KeyGenerator generatore = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, PROVIDER_KEYSTORE);
        generatore.init(new KeyGenParameterSpec.Builder(ALIAS_CHIAVE,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generatore.generateKey();
    }
}
