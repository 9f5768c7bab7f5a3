/*
 * Stand-in for the Android Keystore, a device service that Robolectric lacks: a
 * java.security.Provider named "AndroidKeyStore" with the KeyStore and the AES KeyGenerator that
 * KeystoreBridgeServer calls. Keys are random AES keys kept in memory under the alias of their
 * KeyGenParameterSpec. The launcher (AvvioApp) and the tests register it, as the host would be.
 */
package it.melrizo.pem;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeystoreAndroidSostitutivo extends Provider {

    private static final String NOME = "AndroidKeyStore";
    private static final Map<String, Key> CHIAVI = new ConcurrentHashMap<>();

    public KeystoreAndroidSostitutivo() {
        super(NOME, "1.0", "Keystore Android sostitutivo, chiavi in memoria");
        put("KeyStore." + NOME, Deposito.class.getName());
        put("KeyGenerator.AES", GeneratoreAes.class.getName());
    }

    /** Mette il provider al posto di quello registrato prima, anche da un altro class loader. */
    public static void registra() {
        Security.removeProvider(NOME);
        Security.addProvider(new KeystoreAndroidSostitutivo());
    }

    public static final class GeneratoreAes extends KeyGeneratorSpi {
        private KeyGenParameterSpec parametri;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom casuale)
                throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Serve un KeyGenParameterSpec");
            }
            parametri = (KeyGenParameterSpec) spec;
        }

        @Override
        protected void engineInit(SecureRandom casuale) {
            throw new UnsupportedOperationException("Serve un KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int dimensione, SecureRandom casuale) {
            throw new UnsupportedOperationException("Serve un KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The key bytes come from SecureRandom and sit in a SecretKeySpec, so getEncoded
            // returns them, and the purposes, GCM mode and padding in the spec are never enforced.
            // The Android Keystore keeps key bytes out of reach, with getEncoded giving null, and
            // refuses uses the spec does not authorize.
            byte[] byteChiave = new byte[parametri.getKeySize() / 8];
            new SecureRandom().nextBytes(byteChiave);
            SecretKey chiave = new SecretKeySpec(byteChiave, "AES");
            CHIAVI.put(parametri.getKeystoreAlias(), chiave);
            return chiave;
        }
    }

    /** Il KeyStore: solo chiavi segrete, lette dalla mappa in memoria. */
    public static final class Deposito extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return CHIAVI.get(alias);
        }

        /**
         * Any stream is accepted and ignored here, while the Android Keystore accepts only a null
         * stream.
         */
        @Override
        public void engineLoad(InputStream in, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return CHIAVI.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return CHIAVI.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            CHIAVI.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(CHIAVI.keySet());
        }

        @Override
        public int engineSize() {
            return CHIAVI.size();
        }

        // Certificati e salvataggio non servono al bridge.
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream out, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
