/*
 * Hosts a WebView front end over a Node.js server that runs inside the same process and listens on
 * loopback port 9101. On create, it installs a crash handler that writes text logs, sets up the
 * screen, then starts three independent pieces. One thread copies the bundled Node project out of
 * the assets, sets environment variables and blocks in the native Node call. A health-check thread
 * polls the local URL and loads it into the WebView once it answers. A one-time Install Referrer
 * read saves an activation code into the data folder Node uses, and pages call back through a
 * JavaScript bridge that saves Base64 files, opens PDFs and links, and ends the process.
 */
package it.melrizo.pem;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity principale dell'app esterna
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Loopback address the health check polls and the WebView loads; its port must equal the value
     * exported as MELRIZO_PEM_PORTA_VENDITA in impostaVariabiliAmbiente, otherwise no page loads
     * and start-up times out.
     */
    private static final String PEM_LOCAL_URL = "http://127.0.0.1:9101/";
    /**
     * Log tag shared by every logcat entry in this activity, including the full crash text printed
     * by scriviLogCrash.
     */
    private static final String TAG = "MelriZoPem";
    /**
     * Used both as the asset folder to copy and as the destination folder name under
     * getFilesDir(), so the script path built in startNodeInBackground points to
     * nodejs-project/rtEsterno/serverRt.js in app storage.
     */
    private static final String NODE_PROJECT_ASSET_DIR = "nodejs-project";

    // Tentativi * 500 ms = circa 30 secondi prima di arrendersi
    private static final int MAX_TENTATIVI_AVVIO = 60;

    /**
     * Views looked up in onCreate; the health-check and Node threads touch them only through
     * runOnUiThread.
     */
    private WebView webView;
    private View schermataAvvio;
    private TextView txtStato;

    /**
     * Set before the Node thread starts and kept for the whole process, as Node runs once per
     * process: a later call, also from an activity recreated after back or rotation, returns early
     * even if the first start later fails.
     */
    private static boolean nodeStarted = false;
    /** Gestore dei crash trovato da installaGestoreCrashGlobale, rimesso in onDestroy. */
    private Thread.UncaughtExceptionHandler gestoreCrashPrecedente;
    /**
     * Assigned only in avviaBridgeKeystore and null until then, which is why onDestroy checks it
     * before stopping the bridge.
     */
    private KeystoreBridgeServer keystoreBridge;

    static {
        // Runs once at class initialisation, so the native startNodeWithArguments is bound before
        // any instance can call it; if the library cannot be loaded, class loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so exceptions thrown while the layout is inflated are
        // already written to a crash file.
        installaGestoreCrashGlobale();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Adatta il layout alle aree di sistema (barra di stato, notch, gesture bar)
        View radice = findViewById(R.id.radice);
        // The padding keeps content clear of status bar, cutout and keyboard; returning CONSUMED
        // stops these insets from being passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(radice, (v, insets) -> {
            Insets aree = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(aree.left, aree.top, aree.right, aree.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        webView        = findViewById(R.id.webView);
        schermataAvvio = findViewById(R.id.schermataAvvio);
        txtStato       = findViewById(R.id.txtStato);

        // JavaScript must be on for the page to run and reach window.Android; DOM storage enables
        // localStorage and sessionStorage for it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Bridge JS esposto alla pagina come window.Android
        webView.addJavascriptInterface(new WebAppInterface(), "Android");

        // onPageFinished fires after every completed load, so the splash is hidden on the first
        // one and later navigations just reapply the same visibility.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // La pagina e' pronta: toglie lo splash e mostra il webview
                schermataAvvio.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        // Mostra gli alert e le conferme OK/Annulla della pagina come dialog nativi
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the app shows the dialog itself; the page's script
            // waits until result.confirm() or result.cancel() is called, so every way out of the
            // dialog, including back or an outside tap, maps to one of them.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            // An alert has a single outcome, so dismissing it by back or outside tap is also
            // reported as confirm, letting the page continue.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.confirm())
                        .show();
                return true;
            }
        });

        // Avvia Node.js e poi, quando e' pronto, carica la PEM
        startNodeInBackground();
        // Polling starts alongside Node's start-up rather than after it, because the Node call
        // does not return while the server runs; the two threads meet only at the loopback port.
        avviaControlloDisponibilita();

        // Un codice di attivazione puo' arrivare tramite installation referrer:
        // si prova a leggerlo qui e a scriverlo nella cartella dati usata da Node.
        leggiCodiceDalPlayStore();
    }

    /**
     * Tenta di leggere un codice di attivazione passato tramite il Play Store,
     * cioè nel valore installation referrer dell'installazione.
     *
     * Dopo un esito definitivo non si rilegge piu' (la preferenza referrerLetto).
     */
    private void leggiCodiceDalPlayStore() {
        // Private preferences file holding the flag that records a final outcome of the referrer
        // read.
        SharedPreferences prefs = getSharedPreferences("installazione", MODE_PRIVATE);
        if (prefs.getBoolean("referrerLetto", false)) return; // già tentato, letto oppure no

        final InstallReferrerClient client;
        try {
            // If the client cannot be built, nothing is stored, so the next launch tries again.
            client = InstallReferrerClient.newBuilder(this).build();
        } catch (Throwable t) {
            return; // libreria non presente o Play Store non disponibile
        }

        try {
            client.startConnection(new InstallReferrerStateListener() {
                // Runs asynchronously after startConnection, not inside leggiCodiceDalPlayStore
                // itself; prefs and client are captured from the enclosing method.
                @Override
                public void onInstallReferrerSetupFinished(int codice) {
                    try {
                        if (codice == InstallReferrerClient.InstallReferrerResponse.OK) {
                            ReferrerDetails dettagli = client.getInstallReferrer();
                            String referrer = dettagli.getInstallReferrer();
                            if (referrer == null) referrer = "";
                            // Uri decode prima di estrarre il codice
                            referrer = Uri.decode(referrer);
                            // find() matches anywhere in the string and captures 6 to 8 letters,
                            // digits or hyphens: attivazione=AB12CD yields AB12CD,
                            // attivazione=ABCDEFGHIJ yields only ABCDEFGH, and fewer than six such
                            // characters after the key give no match there.
                            Matcher m = Pattern
                                    .compile("attivazione=([A-Za-z0-9-]{6,8})")
                                    .matcher(referrer);
                            if (m.find()) {
                                // Stessa cartella dati passata a Node in impostaVariabiliAmbiente
                                File dir = new File(getFilesDir(), "melrizo-dati");
                                // If the folder can be neither found nor created, the code is not
                                // saved, yet the flag below is still set.
                                if (dir.exists() || dir.mkdirs()) {
                                    // The file sits beside the database named in MELRIZO_RT_DB
                                    // and holds one line, attivazione=<code>; an existing file is
                                    // overwritten.
                                    try (FileOutputStream out = new FileOutputStream(
                                            new File(dir, "melrizo_rt.sqlite.attivazione.txt"))) {
                                        // If writing throws, control jumps to the catch below
                                        // before the flag is set, so the read is repeated on the
                                        // next launch.
                                        out.write(("attivazione=" + m.group(1) + "\n")
                                                .getBytes("UTF-8"));
                                    }
                                    Log.i(TAG, "Codice di attivazione dal Play Store salvato");
                                }
                            }
                            // Letto o no, la stringa non si rilegge piu'
                            prefs.edit().putBoolean("referrerLetto", true).apply();
                        } else if (codice == InstallReferrerClient
                                .InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                            // Servizio non supportato: inutile riprovare
                            prefs.edit().putBoolean("referrerLetto", true).apply();
                        }
                        // altri esiti non salvati: il prossimo avvio riprovera'
                    } catch (Throwable t) {
                        Log.w(TAG, "Referrer del Play Store non letto", t);
                    } finally {
                        // Runs on every outcome, exceptions included, so the service connection is
                        // released after the single callback.
                        try { client.endConnection(); } catch (Throwable ignorata) {}
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // si riproverà al prossimo avvio
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "Servizio referrer non disponibile", t);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the Keystore bridge with the activity and puts back the previous crash handler, so
        // a recreated activity does not wrap this one's; the Node thread is not stopped here.
        if (keystoreBridge != null) keystoreBridge.ferma();
        Thread.setDefaultUncaughtExceptionHandler(gestoreCrashPrecedente);
        super.onDestroy();
    }

    /**
     * Controlla in loop se il server Node e' gia' in ascolto sulla porta,
     * una richiesta ogni 500 ms, finche' risponde: a quel punto carica
     * la pagina in WebView.
     */
    private void avviaControlloDisponibilita() {
        // Polling runs off the UI thread because each probe blocks for up to its network timeouts.
        new Thread(() -> {
            // Each attempt can spend 400 ms connecting, 400 ms reading and 500 ms sleeping, so the
            // worst case is 60 × 1.3 s, about 78 seconds rather than the nominal 30.
            for (int tentativo = 0; tentativo < MAX_TENTATIVI_AVVIO; tentativo++) {
                if (serverRisponde()) {
                    // loadUrl must run on the UI thread; returning ends polling after the first
                    // live answer.
                    runOnUiThread(() -> webView.loadUrl(PEM_LOCAL_URL));
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops without changing the status text.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Reached only after every attempt fails; the splash stays visible showing this
            // message.
            runOnUiThread(() -> txtStato.setText(
                    "Avvio non riuscito. Chiudere e riaprire l'app."));
        }, "healthcheck-thread").start();
    }

    /**
     * Prova a fare una richiesta GET sulla radice: se ottiene risposta
     * (anche 404) significa che il server e' su.
     */
    private boolean serverRisponde() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(PEM_LOCAL_URL).openConnection();
            // A refused or timed-out connection throws IOException and counts as not up.
            c.setConnectTimeout(400);
            c.setReadTimeout(400);
            c.setRequestMethod("GET");
            // getResponseCode sends the request; for example 404 returns true, while 503 returns
            // false.
            int codice = c.getResponseCode();
            c.disconnect();
            // Qualsiasi risposta HTTP da 200 a 499 conta come "server vivo"
            return codice >= 200 && codice < 500;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Avvia Node.js su un thread separato: la chiamata nativa non ritorna
     * finche' Node e' in esecuzione, quindi non puo' stare sul thread UI.
     */
    private void startNodeInBackground() {
        if (nodeStarted) return;
        nodeStarted = true;

        new Thread(() -> {
            try {
                // The project files and the environment variables must both be in place before the
                // call below, which does not return until Node exits.
                String nodeProjectDir = copyNodeProjectToFilesDir();
                impostaVariabiliAmbiente();

                Log.i(TAG, "Avvio Node.js da " + nodeProjectDir);
                // Arguments follow the usual argv layout: program name first, then the entry
                // script inside the copied project.
                Integer codiceUscita = startNodeWithArguments(new String[]{
                        "node",
                        nodeProjectDir + "/rtEsterno/serverRt.js"
                });
                // Reached only after Node stops; the exit code is just logged and the WebView is
                // left as it is.
                Log.i(TAG, "Node.js terminato con codice " + codiceUscita);
            } catch (Throwable errore) {
                // Scritto sia in logcat sia su un file, il cui percorso
                // viene mostrato a schermo.
                Log.e(TAG, "Avvio di Node.js fallito", errore);
                // Catching Throwable means errors such as a failed asset copy or a failed setenv
                // also end up in the crash file and on screen.
                String file = scriviLogCrash(errore, "avvio Node.js");
                runOnUiThread(() -> txtStato.setText(
                        "Avvio non riuscito.\nLog salvato in:\n" + file));
            }
        }, "nodejs-mobile-thread").start();
    }

    /**
     * Gestore globale dei crash: qualunque eccezione non gestita in un thread Java
     * viene salvata su un file di testo prima di chiudere l'app.
     * Chiama poi il gestore di default, se presente.
     */
    private void installaGestoreCrashGlobale() {
        // The previous handler is kept so the platform's normal crash handling still runs; the log
        // is written first because that handling ends the process by default.
        final Thread.UncaughtExceptionHandler precedente = Thread.getDefaultUncaughtExceptionHandler();
        gestoreCrashPrecedente = precedente;
        Thread.setDefaultUncaughtExceptionHandler((thread, errore) -> {
            try {
                scriviLogCrash(errore, "thread " + thread.getName());
            } catch (Throwable ignorato) {
                Log.e(TAG, "Scrittura del log di crash fallita", ignorato);
            }
            if (precedente != null) {
                precedente.uncaughtException(thread, errore);
            }
        });
    }

    /**
     * Builds a plain-text report with app version, device, Android release, context and stack
     * trace, writes it as UTF-8 and also prints it to logcat. The file name has one-second
     * resolution, so two crashes in the same second share a name and the later replaces the
     * earlier. The path is returned whether or not the write succeeded.
     */
    private String scriviLogCrash(final Throwable errore, final String contesto) {
        // Preferisce la cartella esterna dell'app, altrimenti quella interna
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();

        String nome = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ITALY)
                .format(new Date()) + ".txt";
        File log = new File(dir, nome);

        StringWriter stack = new StringWriter();
        errore.printStackTrace(new PrintWriter(stack));
        String contenuto = "SystemaPEM Android — crash log\n"
                + "Data: " + new Date() + "\n"
                + "Versione app: " + versioneAppInstallata() + "\n"
                + "Dispositivo: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + " (Android " + android.os.Build.VERSION.RELEASE
                + ", SDK " + android.os.Build.VERSION.SDK_INT + ")\n"
                + "Contesto: " + contesto + "\n\n"
                + stack;
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write(contenuto.getBytes("UTF-8"));
        } catch (IOException ioe) {
            Log.e(TAG, "Impossibile scrivere il log di crash", ioe);
        }
        Log.e(TAG, contenuto);
        return log.getAbsolutePath();
    }

    private String versioneAppInstallata() {
        try {
            // versionName can itself be null; impostaVariabiliAmbiente skips the variable for both
            // null and sconosciuta, while the crash log prints the value as it is.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "sconosciuta";
        }
    }

    /** Avvia il bridge verso il Keystore in ascolto sul loopback e ne
     *  restituisce la porta.
     *  Se il bridge non parte restituisce null e la chiave di firma
     *  resta in SQLite. */
    private Integer avviaBridgeKeystore() {
        try {
            // The bridge is kept in the field before avvia runs so onDestroy can reach it; the
            // port is read only after avvia.
            keystoreBridge = new KeystoreBridgeServer();
            keystoreBridge.avvia();
            Log.i(TAG, "Bridge Keystore in ascolto su 127.0.0.1:" + keystoreBridge.getPorta());
            return keystoreBridge.getPorta();
        } catch (IOException e) {
            Log.e(TAG, "Avvio del bridge Keystore non riuscito: la chiave di firma "
                    + "restera' in SQLite", e);
            // The boxed Integer lets callers tell the no-bridge case, null, apart from a real port
            // number.
            return null;
        }
    }

    private String copyNodeProjectToFilesDir() throws IOException {
        // Copied on every start: files bundled with the current assets replace older copies, while
        // files no longer in the assets are not removed.
        File destinazione = new File(getFilesDir(), NODE_PROJECT_ASSET_DIR);
        copyAssetFolder(getAssets(), NODE_PROJECT_ASSET_DIR, destinazione);
        return destinazione.getAbsolutePath();
    }

    /**
     * Variabili d'ambiente passate al backend Node.js:
     *   - MELRIZO_RT_DB: percorso del database SQLite
     *   - MELRIZO_CARTELLA_SCONTRINI: cartella degli scontrini
     *   - MELRIZO_PEM_PORTA_VENDITA: porta di ascolto dell'app esterna
     *   - MELRIZO_PEM_PIATTAFORMA: piattaforma su cui gira la PEM
     *   - MELRIZO_APP_VERSIONE: versione dell'app installata, se nota
     *   - MELRIZO_KEYSTORE_PORTA: porta del bridge Keystore, se e' partito
     */
    private void impostaVariabiliAmbiente() throws IOException {
        File cartellaDati = new File(getFilesDir(), "melrizo-dati");
        // Same folder the referrer code is written to; failing to create it aborts the start
        // before Node runs.
        if (!cartellaDati.exists() && !cartellaDati.mkdirs()) {
            throw new IOException("Impossibile creare la cartella dati " + cartellaDati);
        }

        try {
            // The third argument true overwrites any existing value; Os.setenv changes this
            // process's environment, which the in-process Node runtime shares.
            Os.setenv("MELRIZO_RT_DB",
                    new File(cartellaDati, "melrizo_rt.sqlite").getAbsolutePath(), true);
            Os.setenv("MELRIZO_CARTELLA_SCONTRINI",
                    new File(cartellaDati, "scontrini").getAbsolutePath(), true);
            Os.setenv("MELRIZO_PEM_PORTA_VENDITA", "9101", true);
            Os.setenv("MELRIZO_PEM_PIATTAFORMA", "android", true);
            String versione = versioneAppInstallata();
            if (versione != null && !"sconosciuta".equals(versione)) {
                Os.setenv("MELRIZO_APP_VERSIONE", versione, true);
            }
            Integer portaKeystore = avviaBridgeKeystore();
            if (portaKeystore != null) {
                Os.setenv("MELRIZO_KEYSTORE_PORTA", String.valueOf(portaKeystore), true);
            }
        } catch (ErrnoException e) {
            // ErrnoException is wrapped so the caller handles a single IOException type.
            throw new IOException("Impossibile impostare le variabili d'ambiente per Node.js", e);
        }
    }

    // Copia ricorsiva degli asset: una voce senza figli viene copiata come file,
    // altrimenti come cartella.
    private void copyAssetFolder(AssetManager assetManager, String pathAsset, File destinazione) throws IOException {
        // AssetManager.list returns the entries of a directory and an empty array for a plain
        // file, which is how the two cases are told apart; an empty directory therefore also takes
        // the file branch.
        String[] figli = assetManager.list(pathAsset);
        if (figli == null || figli.length == 0) {
            copyAssetFile(assetManager, pathAsset, destinazione);
            return;
        }

        // The directory is created before recursing so each child file finds its parent in place.
        if (!destinazione.exists() && !destinazione.mkdirs()) {
            throw new IOException("Impossibile creare la cartella " + destinazione);
        }
        for (String figlio : figli) {
            // Asset paths are joined with '/', and each child name is reused unchanged for the
            // destination.
            copyAssetFolder(assetManager, pathAsset + "/" + figlio, new File(destinazione, figlio));
        }
    }

    private void copyAssetFile(AssetManager assetManager, String pathAsset, File destinazione) throws IOException {
        // Needed when the root asset itself is a file, since copyAssetFolder has then created no
        // directory.
        File parent = destinazione.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Impossibile creare la cartella " + parent);
        }

        // FileOutputStream truncates an existing file, so new asset content fully replaces the
        // old; both streams are closed even if reading fails.
        try (InputStream in = assetManager.open(pathAsset);
             OutputStream out = new FileOutputStream(destinazione)) {
            byte[] buffer = new byte[8192];
            int letti;
            // read returns -1 at the end of the asset and otherwise the count filled, which may be
            // under 8192, so only that many bytes are written.
            while ((letti = in.read(buffer)) != -1) {
                out.write(buffer, 0, letti);
            }
        }
    }

    /**
     * Apre il PDF salvato con un'app di sistema.
     * L'URI passa attraverso FileProvider perche' Android 7+ vieta di
     * passare uri file:// a un'app diversa.
     */
    private void apriPdf(File pdf) {
        // The authority must match the FileProvider declared for this package and the file must
        // lie in a folder listed in its paths configuration, otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                pdf
        );

        Intent intento = new Intent(Intent.ACTION_VIEW);
        intento.setDataAndType(uri, "application/pdf");
        // Grants the viewer read access to this one URI only; NEW_TASK lets it start in its own
        // task.
        intento.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intento);
        } catch (Exception e) {
            Toast.makeText(this,
                    "PDF salvato: " + pdf.getName() + " (nessuna app per aprirlo)",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Bridge esposto alla WebView come window.Android.
     * I file vengono salvati nella cartella esterna dell'app,
     * o in quella interna se la prima non e' disponibile.
     */
    private class WebAppInterface {

        /** Risolve il nome del file dentro la cartella indicata, senza uscirne. */
        private File fileNellaCartella(File cartella, String nomeFile) throws IOException {
            // Canonical paths resolve .. segments and symbolic links, so the check compares where
            // the file really lands.
            File destinazione = new File(cartella, nomeFile);
            String base = cartella.getCanonicalPath();
            String percorso = destinazione.getCanonicalPath();
            // With base /data/x, report.pdf gives /data/x/report.pdf and passes, ../y.pdf gives
            // /data/y.pdf and is rejected; an empty name resolves to the base itself, which lacks
            // the trailing separator and is rejected too.
            if (!percorso.startsWith(base + File.separator)) {
                throw new IOException("Nome file non valido: " + nomeFile);
            }
            return destinazione;
        }

        /**
         * Bridge methods are called from a WebView background thread, not the UI thread, so all UI
         * work below is posted with runOnUiThread.
         */
        @android.webkit.JavascriptInterface
        public void salvaPdf(String pdfBase64, String nomeFile) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below handles together with I/O errors.
                byte[] pdfBytes = Base64.decode(pdfBase64, Base64.DEFAULT);

                // Same fallback as scriviLogCrash: the external app folder when available,
                // internal files otherwise.
                File cartella = getExternalFilesDir(null);
                if (cartella == null) cartella = getFilesDir();
                File destinazione = fileNellaCartella(cartella, nomeFile);

                // An existing file with the same name is overwritten.
                try (OutputStream out = new FileOutputStream(destinazione)) {
                    out.write(pdfBytes);
                }

                // apriPdf starts an activity, so it is posted to the UI thread; the write itself
                // already happened on the calling thread.
                runOnUiThread(() -> apriPdf(destinazione));
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "Salvataggio PDF fallito", e);
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Salvataggio PDF non riuscito.", Toast.LENGTH_LONG).show());
            }
        }

        /**
         * Salva un file binario generico ricevuto in Base64 dalla WebView.
         */
        @android.webkit.JavascriptInterface
        public void salvaFile(String dataBase64, String nomeFile) {
            try {
                // Same flow as salvaPdf, but the result is only reported with a toast instead of
                // being opened.
                byte[] bytes = Base64.decode(dataBase64, Base64.DEFAULT);

                File cartella = getExternalFilesDir(null);
                if (cartella == null) cartella = getFilesDir();
                File destinazione = fileNellaCartella(cartella, nomeFile);

                try (OutputStream out = new FileOutputStream(destinazione)) {
                    out.write(bytes);
                }

                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "File salvato: " + destinazione.getAbsolutePath(), Toast.LENGTH_LONG).show());
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "Salvataggio file fallito", e);
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Salvataggio del file non riuscito.", Toast.LENGTH_LONG).show());
            }
        }

        /**
         * Apre un URL esterno nel browser di sistema invece che nella WebView.
         */
        @android.webkit.JavascriptInterface
        public void apriUrlEsterno(String url) {
            // Parsing and startActivity both run inside the posted block, so any failure,
            // including a null URL or no handling app, ends in the toast.
            runOnUiThread(() -> {
                try {
                    Intent intento = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intento);
                } catch (Exception e) {
                    Log.e(TAG, "Apertura URL esterno fallita: " + url, e);
                    Toast.makeText(MainActivity.this,
                            "Impossibile aprire il link nel browser.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Chiude l'app togliendola dai recenti e terminando il processo,
         * insieme al Node.js che ci gira dentro.
         */
        @android.webkit.JavascriptInterface
        public void chiudiApp() {
            runOnUiThread(() -> {
                // The task leaves the recents list first; the 300 ms delay gives that step time to
                // take effect before the process is killed.
                finishAndRemoveTask();
                // Piccolo ritardo prima di uccidere il processo
                new Handler(getMainLooper()).postDelayed(() ->
                        android.os.Process.killProcess(android.os.Process.myPid()), 300);
            });
        }
    }

    /**
     * Blocks the calling thread for Node's whole lifetime and returns its exit code boxed.
     */
    private native Integer startNodeWithArguments(String[] arguments);
}
