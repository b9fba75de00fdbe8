/*
 * Wraps one WebView screen around either the fixed https server or a server address saved in
 * preferences, and serves bundled web assets under a virtual https host. A JavaScript bridge lets
 * the page reach native features: speech output and recognition, camera and file picking, battery
 * level, location permissions, one-shot GPS reads, login routing and the push token. Native
 * results go back to the page by calling optional window callbacks such as __artLocated or
 * __ttsDone. The active server lives in the server field and in the "art" preferences under
 * "server". Background threads for link probing, port search and login lookups write it back only
 * on the UI thread. A static current reference lets tokenChanged reach the live activity.
 */
package id.dranotro.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Pembungkus WebView:
 *   - Mode host (SERVER_ONLY): server tetap, tanpa pindai.
 *   - Mode lokal: WebView membungkus server rumah via IP:port. Kalau port
 *     berpindah di WiFi yang sama, aplikasi mencari alamat baru dan tersambung
 *     sendiri.
 */
public class MainActivity extends Activity {

    static final boolean AUTO_FIND = false;
    static final String CHANNEL = "tugas";
    /**
     * DEMO drives two bridge answers: hasTts reports its negation and demo reports it as is.
     */
    static final boolean DEMO = false;
    /**
     * Requests to this host are answered from packaged assets by Client.shouldInterceptRequest and
     * never leave the device. The host is also exempt from external-link handling and from the
     * error page logic.
     */
    static final String LOCAL_HOST = "appassets.androidplatform.net";
    static final String LOCAL = "https://" + LOCAL_HOST + "/";
    private static final String FINDING = "file:///android_asset/finding.html";
    private static final String OFFLINE  = "file:///android_asset/offline.html";
    private static final String OLD_WEBVIEW = "file:///android_asset/update.html";
    /**
     * One preferences file holds the server address, push token, saved cookie string and the
     * "old_ok" skip flag.
     */
    static final String PREFS = "art";
    static final String KEY_SERVER = "server";
    static final String KEY_PUSH = "push_token";
    /**
     * Derived from whether the fixed server literal is non-empty. With the literal as written it
     * is true, so the local-mode branches (port search, code lookup, changeServer) return early.
     */
    static final boolean SERVER_ONLY = !"https://app.server.example".isEmpty();
    /**
     * Volatile because tokenChanged may read it from another thread. It is set in onCreate and
     * cleared in onDestroy only while it still points at this instance, so an older activity being
     * destroyed cannot clear a newer one.
     */
    static volatile MainActivity current;
    /**
     * Engines with a major version below this show the update page at a fresh start, unless the
     * user has chosen continueAnyway.
     */
    private static final int MIN_CHROME = 84;

    private WebView web;
    private String server;
    /**
     * Holds at most one pending chooser callback. finishChooser delivers the result and clears it,
     * so each callback is answered once.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Content URI of the photo file, created before the camera starts. It is returned to the page
     * when the REQ_CAMERA result comes back.
     */
    private Uri cameraUri;
    /**
     * Request codes for startActivityForResult and requestPermissions; each result handler
     * dispatches on them.
     */
    private static final int REQ_CAMERA = 10, REQ_FILES = 11, REQ_AUDIO = 12, REQ_SPEECH = 13;
    private static final int REQ_PERM = 20, REQ_GEO = 21, REQ_GEO_BG = 22, REQ_LOCATE = 23;
    /**
     * REQ_PERM serves both the startup permission request and the camera request. This flag marks
     * the case where the result should open the camera.
     */
    private boolean pendingCamera;
    /**
     * Blocks a second GPS read while one is running; locateDone clears it.
     */
    private boolean locating;

    private TextToSpeech tts;
    /**
     * ttsReady is set by the engine init callback. Until then ttsPending keeps only the latest
     * text asked for, since each later request overwrites it. Both are used under the activity's
     * lock, since the bridge calls in on its own thread.
     */
    private boolean ttsReady;
    private String ttsPending;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // In host mode the saved preference is ignored and the fixed server always wins.
        server = SERVER_ONLY ? "https://app.server.example" : prefs.getString(KEY_SERVER, null);
        // Geo.send reads the base from the preferences, so host mode saves the fixed server too.
        if (SERVER_ONLY) prefs.edit().putString(KEY_SERVER, server).apply();

        getWindow().setStatusBarColor(0xFF009E4F);
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // Appends the app version so the server can tell requests from this app; for example "...
        // DranoTroApp/?" when the version lookup fails.
        s.setUserAgentString(s.getUserAgentString() + " DranoTroApp/" + appVersion());

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Only first-party cookies are kept for pages in this WebView.
        cm.setAcceptThirdPartyCookies(web, false);

        // Exposes Bridge as window.ARTApp to every page this WebView loads, including the server
        // pages and the local assets.
        web.addJavascriptInterface(new Bridge(), "ARTApp");
        Geo.register(this);
        Geo.scheduleSync(this);
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // Engine init runs asynchronously. On failure nothing is configured and ttsReady stays
        // false, so speak requests are only stored.
        tts = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.SUCCESS) return;
            tts.setLanguage(new Locale("id", "ID"));
            tts.setSpeechRate(0.92f);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String id) {}
                // Both completion and error notify the page, so the page is not left waiting when
                // an utterance fails.
                public void onDone(String id) { jsDone(); }
                public void onError(String id) { jsDone(); }
            });
            // Plays the one text that was requested before the engine was ready. The lock keeps a
            // bridge request from being stored after this check.
            synchronized (this) {
                ttsReady = true;
                if (ttsPending != null) { speak(ttsPending); ttsPending = null; }
            }
        });

        // Izin kamera dan notifikasi diminta sejak aplikasi dibuka.
        java.util.List<String> wanted = new java.util.ArrayList<>();
        // Only missing permissions are requested, in a single dialog. pendingCamera is false here,
        // so the REQ_PERM result from this request opens nothing.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            wanted.add(Manifest.permission.CAMERA);
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!wanted.isEmpty()) requestPermissions(wanted.toArray(new String[0]), REQ_PERM);
        // Assigned before initPush, so a token that arrives quickly can already reach this WebView
        // through tokenChanged.
        current = this;
        initPush();

        // Start order: restored WebView state wins, then the old-engine page, then a pending login
        // left by setup, then a /p/ code link from the launch intent, and otherwise the home page.
        if (b != null) web.restoreState(b);
        else if (chromeVersion() < MIN_CHROME && !prefs.getBoolean("old_ok", false)) {
            // Layanan Peramban terlalu lama: tampilkan halaman pembaruan.
            web.loadUrl(OLD_WEBVIEW);
        } else if (server != null && pendingLogin != null) {
            // Lanjutkan masuk yang tertunda dari setup.
            String pending = pendingLogin; pendingLogin = null;
            // pendingLogin is cleared before use, so a stored login is replayed only once.
            openServer(pending);
        } else if (codeLink(getIntent()) != null) openCodeLink(codeLink(getIntent()));
        else home();
    }

    /* ===== Tautan 1 klik dari WA =====
     * Pola: /p/ diikuti 6 digit kode. Mode lokal: alamat server diambil dari
     * tautan itu sendiri. Mode host: tautan hanya diterima lewat https dari
     * host server sendiri, lalu dibuka dari alamat server itu. */
    private String codeLink(Intent it) {
        // Returns the URL to open for a one-tap code link, or null when the intent carries no
        // acceptable link.
        Uri u = it == null ? null : it.getData();
        if (u == null || u.getHost() == null || u.getPath() == null) return null;
        if (!u.getPath().startsWith("/p/")) return null;
        // The code is whatever follows "/p/" with non-digits stripped. For example, "/p/12-34 56"
        // gives "12-34 56", then "123456", which has six digits and is accepted. "/p/12345" gives
        // five digits and returns null.
        String code = u.getPath().substring(3).replaceAll("\\D", "");
        if (code.length() != 6) return null;
        // In local mode the server base comes from the link itself: its scheme, host and port. The
        // port is appended only when getPort() is positive, because Uri reports -1 when no port is
        // given.
        if (!SERVER_ONLY)
            return u.getScheme() + "://" + u.getHost()
                + (u.getPort() > 0 ? ":" + u.getPort() : "") + "/p/" + code;
        Uri srv = Uri.parse("https://app.server.example");
        // In host mode the link must use https and its host must equal the fixed server host,
        // ignoring case. The result is rebuilt from the server URL, so only the code is taken from
        // the link.
        if (!"https".equals(u.getScheme()) || srv.getHost() == null
            || !srv.getHost().equalsIgnoreCase(u.getHost())) return null;
        return srv.getScheme() + "://" + srv.getHost()
            + (srv.getPort() > 0 ? ":" + srv.getPort() : "") + "/p/" + code;
    }

    private void openCodeLink(String link) {
        // In host mode the link already points at the fixed server, so it is loaded without
        // probing.
        if (SERVER_ONLY) { web.loadUrl(link); return; }
        String base = link.substring(0, link.indexOf("/p/"));
        new Thread(() -> {
            // Probes the base with a 5 s timeout off the UI thread. Only when it answers is the
            // base saved and the link opened; otherwise the user gets a toast and the home page.
            boolean up = SetupActivity.isServer(base, 5000);
            runOnUiThread(() -> {
                if (up) { useServer(base); web.loadUrl(link); return; }
                Toast.makeText(this, "Server " + base.replaceAll("^https?://", "")
                    + " tidak terhubung. Pastikan HP memakai WiFi rumah.",
                    Toast.LENGTH_LONG).show();
                home();
            });
        }).start();
    }

    private void useServer(String url) {
        server = url;
        // apply() writes asynchronously; the field is what later calls read right away.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_SERVER, url).apply();
    }

    /**
     * Handles code links that arrive while the activity already exists. Other intents are ignored.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String link = codeLink(intent);
        if (link != null && web != null) openCodeLink(link);
    }

    /* ===== Pencari port mode lokal =====
     * Coba port kandidat lain di host yang sama; yang pertama menjawab
     * dipakai sebagai alamat server baru. */
    private volatile boolean searching;
    /**
     * searching keeps scans from overlapping. The scan tries each port in SetupActivity.PORTS on
     * the saved host over http, skipping the current port, with an 800 ms probe each. The first
     * port that answers becomes the saved server and home is reloaded. If the saved URL has no
     * port, getPort() is -1, so no candidate is skipped.
     */
    private void followPort() {
        if (SERVER_ONLY || server == null || searching) return;
        searching = true;
        Uri u = Uri.parse(server);
        String host = u.getHost();
        int port = u.getPort();
        new Thread(() -> {
            String found = null;
            for (int cand : SetupActivity.PORTS) {
                if (cand == port || host == null) continue;
                String url = "http://" + host + ":" + cand;
                if (SetupActivity.isServer(url, 800)) { found = url; break; }
            }
            // Reset before the result is posted, so a failed scan can be retried on the next load
            // error.
            searching = false;
            if (found == null) return;
            final String f = found;
            runOnUiThread(() -> {
                server = f;
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_SERVER, f).apply();
                Toast.makeText(this, "Server lokal pindah ke port "
                    + Uri.parse(f).getPort() + ", tersambung lagi",
                    Toast.LENGTH_LONG).show();
                home();
            });
        }).start();
    }

    /** Muat halaman utama server, atau aset lokal kalau belum ada server. */
    private void home() {
        // The trailing slash makes the request go to the server root; without a server the
        // packaged app shell is shown.
        web.loadUrl(server != null ? server + "/" : LOCAL);
    }

    /* ===== Cari server lewat kode ===== */
    private void findServer(String code) {
        web.loadUrl(FINDING + "#cari");
        if (finding) return;
        finding = true;
        new Thread(() -> {
            String url = CodeFinder.findServer(code);
            runOnUiThread(() -> {
                finding = false;
                if (url == null) { web.loadUrl(FINDING + "#gagal"); return; }
                useServer(url);
                lastFound = System.currentTimeMillis();
                web.loadUrl(url + "/");
            });
        }).start();
    }

    /* ===== Login ===== */
    static volatile String pendingLogin;

    private volatile boolean finding;
    private long lastFound;

    /**
     * Stores the login and hands over to setup, closing this screen.
     */
    private void localLogin(String json) {
        pendingLogin = json;
        startActivity(new Intent(this, SetupActivity.class));
        finish();
    }

    /** Kirim login ke server cloud. Hasilnya kode HTTP, atau -1 kalau
     *  server tidak bisa dijangkau. */
    private static int cloudLogin(String json) {
        return cloudAsk("/api/login", json);
    }

    /**
     * Sends a blocking POST of the JSON to the fixed server with 8 s connect and read timeouts and
     * returns only the HTTP status. The response body is not read. Any exception, including the
     * one Android throws for network use on the main thread, becomes -1, so callers must run this
     * on a worker thread.
     */
    private static int cloudAsk(String path, String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("https://app.server.example" + path).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            int code = c.getResponseCode();
            c.disconnect();
            return code;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Buka server dengan data masuk di fragmen alamat. */
    private void openServer(String json) {
        // The login JSON travels in the URL fragment, which the WebView does not send in the HTTP
        // request, so only page script sees it. For example {"code":"123456"} becomes
        // #masuk=%7B%22code%22%3A%22123456%22%7D.
        web.loadUrl(server + "/#masuk=" + Uri.encode(json));
    }

    /* ===== Menyajikan aset sebagai https://appassets.androidplatform.net ===== */
    private WebResourceResponse asset(String path) {
        // Null, "/", or a last path segment without a dot all map to "/index.html", so routes such
        // as "/tugas" get the app shell. "/js/app.js" keeps its own path.
        String p = (path == null || path.equals("/")
            || path.substring(path.lastIndexOf('/') + 1).indexOf('.') < 0)
            ? "/index.html" : path;
        // MIME is picked by suffix; any suffix not listed is served as application/octet-stream.
        String mime = p.endsWith(".html") ? "text/html"
            : p.endsWith(".js") ? "application/javascript"
            : p.endsWith(".css") ? "text/css"
            : p.endsWith(".woff2") ? "font/woff2"
            : p.endsWith(".svg") ? "image/svg+xml"
            : p.endsWith(".png") ? "image/png" : "application/octet-stream";
        try {
            // Assets are read from the "web" folder; the WebView reads and closes the stream.
            InputStream in = getAssets().open("web" + p);
            return new WebResourceResponse(mime, "utf-8", in);
        } catch (IOException e) {
            // A missing asset becomes a 404 response instead of an exception.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
        }
    }

    String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) { return "?"; }
    }

    /** Versi Chrome yang melayani aplikasi ini. */
    private int chromeVersion() {
        // Reads the engine major version from the default user agent. For "Chrome/83.0.4103.106"
        // the text after "Chrome/" is cut at the first dot and parsed to 83, which is below
        // MIN_CHROME. Any parse failure returns 999, so the update page never shows by mistake.
        try {
            String ua = WebSettings.getDefaultUserAgent(this);
            int i = ua.indexOf("Chrome/");
            if (i < 0) return 999; // bukan Chrome: anggap cukup baru
            String v = ua.substring(i + 7);
            return Integer.parseInt(v.substring(0, v.indexOf('.')));
        } catch (Exception e) { return 999; }
    }

    /* ===== Suara ===== */
    private void speak(String text) {
        // QUEUE_FLUSH cuts off whatever is playing. The unique utterance id is needed for the
        // progress listener to report onDone.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "u" + System.nanoTime());
    }

    private void jsDone() {
        // Progress callbacks arrive off the UI thread, and WebView calls must run on it.
        runOnUiThread(() -> web.evaluateJavascript("window.__ttsDone && window.__ttsDone()", null));
    }

    /* ===== File, kamera, suara ===== */
    private void openCamera() {
        try {
            // Hapus hanya foto kamera yang lebih dari sehari, jangan semua.
            File dir = new File(getCacheDir(), "camera");
            if (!dir.exists()) dir.mkdirs();
            File[] oldFiles = dir.listFiles();
            if (oldFiles != null) for (File f : oldFiles)
                if (System.currentTimeMillis() - f.lastModified() > 24L*60*60*1000) f.delete();
            File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            // getUriForFile throws if no FileProvider is set up with the package name plus
            // ".files". The catch then shows a toast and cancels the chooser.
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", photo);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, REQ_CAMERA);
        } catch (Exception e) {
            Toast.makeText(this, "Kamera tidak bisa dibuka", Toast.LENGTH_LONG).show();
            // Cancels the page's file input so it does not stay pending.
            finishChooser(null);
        }
    }

    /**
     * True only when some installed activity can handle a speech recognition intent.
     */
    private boolean canListen() {
        try {
            return !getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
                .isEmpty();
        } catch (Exception e) { return false; }
    }

    /**
     * Asks for one free-form Indonesian result; it comes back through REQ_SPEECH in
     * onActivityResult.
     */
    private void listen() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "id-ID");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "id-ID");
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Silakan bicara ke Ara…");
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try { startActivityForResult(i, REQ_SPEECH); }
        catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "Pengenal suara tidak tersedia di HP ini", Toast.LENGTH_LONG).show();
        }
    }

    private void finishChooser(Uri[] result) {
        // A null result tells the WebView the chooser was cancelled.
        if (fileCallback != null) fileCallback.onReceiveValue(result);
        fileCallback = null;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_CAMERA) {
            // The camera writes to the EXTRA_OUTPUT file, so the result intent carries no data.
            // The stored URI is returned instead.
            finishChooser(res == RESULT_OK && cameraUri != null ? new Uri[]{cameraUri} : null);
        } else if (req == REQ_AUDIO) {
            finishChooser(res == RESULT_OK && data != null && data.getData() != null
                ? new Uri[]{data.getData()} : null);
        } else if (req == REQ_SPEECH) {
            if (res == RESULT_OK && data != null) {
                // Only the first match is passed on. JSONObject.quote turns it into a JS string
                // literal, so quotes in the text cannot break the script.
                java.util.ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (r != null && !r.isEmpty() && web != null)
                    web.evaluateJavascript("window.__artHeard&&window.__artHeard("
                        + JSONObject.quote(r.get(0)) + ")", null);
            }
        } else if (req == REQ_FILES) {
            // parseResult covers single picks, multiple picks and cancellation.
            finishChooser(WebChromeClient.FileChooserParams.parseResult(res, data));
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] g) {
        // Only the first permission in the request decides the outcome.
        boolean ok = g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED;
        if (code == REQ_GEO) {
            if (ok) askGeo(); else Toast.makeText(this, "Lokasi belum diizinkan", Toast.LENGTH_LONG).show();
        } else if (code == REQ_GEO_BG) {
            // Runs whether or not "always" was granted, so the page shows the current state.
            Geo.register(this);
            refreshPage();
        } else if (code == REQ_LOCATE) {
            if (ok) locate(); else locateDone(null, "Izin lokasi ditolak");
        } else if (code == REQ_PERM && pendingCamera) {
            pendingCamera = false;
            if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) openCamera();
            else { Toast.makeText(this, "Izinkan kamera supaya bisa foto bukti kerja", Toast.LENGTH_LONG).show(); finishChooser(null); }
        }
    }

    /* ===== Lokasi rumah untuk lacak keberangkatan/kepulangan =====
     * Izin diminta bertahap: dulu "izinkan saat aplikasi dipakai",
     * baru kemudian "selalu izinkan". */
    private void askGeo() {
        // Permissions are asked in steps: foreground location first; when granted,
        // onRequestPermissionsResult calls askGeo again to move to the next step.
        if (!Geo.hasFine(this)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_GEO);
            return;
        }
        if (!Geo.hasBackground(this)) {
            // Background location needs its own request after foreground access, preceded by an
            // explanation dialog. "Nanti" just closes it.
            new AlertDialog.Builder(this)
                .setTitle("Satu langkah lagi")
                .setMessage("Di layar berikutnya, pilih \"Izinkan sepanjang waktu\" supaya keluar–masuk rumah tetap tercatat saat aplikasi ditutup.")
                .setPositiveButton("Lanjut", (d, w) ->
                    requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ_GEO_BG))
                .setNegativeButton("Nanti", null)
                .show();
            return;
        }
        // Izin sudah ada, tapi Lokasi (GPS) di HP mati.
        if (!Geo.locationOn(this)) {
            Toast.makeText(this, "Nyalakan Lokasi, lalu kembali ke aplikasi", Toast.LENGTH_LONG).show();
            try { startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
            catch (android.content.ActivityNotFoundException ignored) {}
            return;
        }
        // Reached only with both permissions and location on.
        Geo.register(this);
        refreshPage();
    }

    /** Minta halaman membaca ulang status geofence tanpa menekan tombolnya. */
    private void refreshPage() {
        // Fires a synthetic visibilitychange event so the page re-runs its own status check.
        if (web != null) web.evaluateJavascript(
            "document.dispatchEvent(new Event('visibilitychange'))", null);
    }

    /* ===== Ketuk peta: baca satu kali GPS =====
     * Memakai LocationManager langsung. Selesai begitu akurasi cukup, atau
     * setelah 25 detik dengan lokasi terbaik atau lokasi terakhir yang dikenal. */
    private void locate() {
        // Without permission the request is made and the REQ_LOCATE result calls locate again, or
        // reports a denial to the page.
        if (!Geo.hasFine(this)) {
            requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATE);
            return;
        }
        // Izin sudah ada tapi Lokasi HP mati: beri tahu pengguna sekarang juga.
        if (!Geo.locationOn(this)) {
            locateDone(null, "Lokasi (GPS) di HP mati. Nyalakan dulu.");
            return;
        }
        // A tap during a running read is dropped without any callback for it.
        if (locating) return;
        locating = true;

        android.location.LocationManager lm =
            (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A one-element array lets the listener and the timeout share the best fix. The handler
        // posts the timeout to the main thread.
        final android.location.Location[] best = {null};
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());

        android.location.LocationListener l = new android.location.LocationListener() {
            @Override public void onLocationChanged(android.location.Location x) {
                // Keeps the most accurate fix and stops at 30 m or better. For fixes of 80, 45 and
                // 25 m, best becomes 80, then 45, then 25, and the read stops at 25 with that fix.
                if (best[0] == null || x.getAccuracy() < best[0].getAccuracy()) best[0] = x;
                // Akurasi 30 meter sudah cukup: berhenti mendengarkan.
                if (x.getAccuracy() <= 30) {
                    // Clearing this private handler cancels the 25 s timeout, so a second result
                    // is not sent.
                    lm.removeUpdates(this); h.removeCallbacksAndMessages(null);
                    locateDone(best[0], null);
                }
            }
            public void onProviderEnabled(String p) {}
            public void onProviderDisabled(String p) {}
            public void onStatusChanged(String p, int s, Bundle e) {}
        };
        try {
            // Listens on both providers that are enabled. If neither is, no updates arrive and the
            // timeout falls back to the last known location.
            for (String p : new String[]{"gps", "network"})
                if (lm.isProviderEnabled(p))
                    lm.requestLocationUpdates(p, 1000, 0, l, android.os.Looper.getMainLooper());
        } catch (SecurityException e) { locating = false; locateDone(null, "Izin lokasi ditolak"); return; }

        // After 25 s the read uses the best fix; failing that, the last known GPS, then network
        // location; failing both, an error message.
        h.postDelayed(() -> {
            lm.removeUpdates(l);
            android.location.Location b = best[0];
            if (b == null) try { b = lm.getLastKnownLocation("gps"); } catch (SecurityException ignored) {}
            if (b == null) try { b = lm.getLastKnownLocation("network"); } catch (SecurityException ignored) {}
            locateDone(b, b == null ? "Lokasi belum didapat. Coba di dekat jendela atau di luar ruangan." : null);
        }, 25000);
    }

    /**
     * Sends the page either {"lat","lng","acc"} or {"error"}. The object is quoted as a JS string,
     * so the page receives JSON text it must parse itself.
     */
    private void locateDone(android.location.Location l, String err) {
        locating = false;
        JSONObject o = new JSONObject();
        try {
            if (l != null) o.put("lat", l.getLatitude()).put("lng", l.getLongitude())
                .put("acc", l.getAccuracy());
            else o.put("error", err);
        } catch (Exception ignored) {}
        String js = "window.__artLocated && window.__artLocated(" + JSONObject.quote(o.toString()) + ")";
        // locate results can arrive from the handler or a listener, so the WebView call is posted
        // to the UI thread.
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /* ===== Tombol kembali ===== */
    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // The page may handle back itself. evaluateJavascript returns JSON-encoded values, so a JS
        // string "true" arrives as "\"true\"", and a page without __artBack yields 'false'. The
        // app then goes back in WebView history, or moves to the background instead of closing.
        web.evaluateJavascript("window.__artBack ? String(window.__artBack()) : 'false'", v -> {
            if ("\"true\"".equals(v)) return;
            if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
        });
    }

    @Override protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Lets onCreate restore the same page and history after the activity is recreated.
        if (web != null) web.saveState(b);
    }

    @Override protected void onPause() {
        super.onPause();
        // Writes cookies to disk so a session survives the process being killed while paused.
        CookieManager.getInstance().flush();
    }

    @Override protected void onDestroy() {
        // Clears the static reference first so tokenChanged stops using this instance, then
        // releases the speech engine and the WebView.
        if (current == this) current = null;
        if (tts != null) tts.shutdown();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    /* ===== Jembatan JS ↔ Java ===== */
    private class Bridge {
        @JavascriptInterface public void speak(String text) {
            if (tts == null) return;
            // Before the engine is ready, only the last text is kept.
            synchronized (MainActivity.this) {
                if (ttsReady) MainActivity.this.speak(text); else ttsPending = text;
            }
        }
        @JavascriptInterface public void stop() { if (tts != null) tts.stop(); }
        @JavascriptInterface public boolean hasListen() { return canListen(); }
        @JavascriptInterface public void listen() { runOnUiThread(MainActivity.this::listen); }
        @JavascriptInterface public boolean hasTts() { return !DEMO; }
        @JavascriptInterface public boolean demo() { return DEMO; }
        /** Persen baterai saat itu, -1 kalau sistem tidak tahu. */
        @JavascriptInterface public int battery() {
            BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
            return bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        /** Versi aplikasi. */
        @JavascriptInterface public String version() { return appVersion(); }
        /** Alamat server saat ini, null kalau belum ada. */
        @JavascriptInterface public String server() {
            return server;
        }

        /* ===== Pemasang Peramban ===== */

        /** Versi Chrome yang melayani WebView, 999 kalau tidak terbaca. */
        @JavascriptInterface public int engine() { return chromeVersion(); }

        /** Buka halaman Android System WebView di Play Store, atau di web kalau
         *  Play Store tidak ada. */
        @JavascriptInterface public void openStore() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.webview")));
                } catch (android.content.ActivityNotFoundException ex) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
                    } catch (android.content.ActivityNotFoundException ignored) {}
                }
            });
        }

        /** Lewati pemasang dan pakai aplikasi walau Peramban belum baru. */
        @JavascriptInterface public void continueAnyway() {
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            // Saves the skip flag so later fresh starts no longer stop at the update page.
            prefs.edit().putBoolean("old_ok", true).apply();
            runOnUiThread(MainActivity.this::home);
        }

        /* ===== Lokasi rumah ===== */

        /** Simpan titik rumah hasil tap di peta. */
        @JavascriptInterface public void setHome(double lat, double lng, int radius) {
            Geo.setHome(MainActivity.this, lat, lng, radius);
        }

        /** Status izin lokasi untuk peta. */
        @JavascriptInterface public String geoPermission() { return Geo.permission(MainActivity.this); }

        /** Minta izin lokasi dari peta: dekat dulu, latar belakang kemudian. */
        @JavascriptInterface public void askGeo() {
            runOnUiThread(MainActivity.this::askGeo);
        }

        @JavascriptInterface public String geoQueue() { return Geo.queue(MainActivity.this); }
        @JavascriptInterface public void geoClear(int uts) { Geo.clear(MainActivity.this, uts); }
        /** Baca GPS sekali untuk satu ketukan di peta. */
        @JavascriptInterface public void locate() {
            runOnUiThread(MainActivity.this::locate);
        }

        @JavascriptInterface public boolean serverOnly() { return SERVER_ONLY; }

        /** Token FCM tersimpan, kosong kalau belum ada. */
        @JavascriptInterface public String pushToken() {
            return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_PUSH, "");
        }

        /** Masuk dengan nomor HP dan kata sandi. Tanpa server tersimpan, coba
         *  cloud dulu; kalau ditolak atau tak terjangkau, lanjut ke setup lokal. */
        @JavascriptInterface public void loginServer(String phone, String password) {
            // Builds the login JSON and returns quietly if that fails. With no saved server, the
            // cloud is tried first: only status 200 saves the fixed server and opens it. Any other
            // status, or -1 when unreachable, falls back to local setup. With a saved server, the
            // login is sent to it directly.
            String json;
            try {
                json = new JSONObject().put("phone", phone).put("password", password).toString();
            } catch (Exception e) { return; }
            if (server == null && !"https://app.server.example".isEmpty()) {
                new Thread(() -> {
                    int code = cloudLogin(json);
                    runOnUiThread(() -> {
                        if (code == 200) {
                            server = "https://app.server.example";
                            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                .putString(KEY_SERVER, server).apply();
                            openServer(json);
                        } else {
                            localLogin(json);
                        }
                    });
                }).start();
                return;
            }
            runOnUiThread(() -> {
                if (server != null) openServer(json);
                else localLogin(json);
            });
        }

        /** Cari server lain yang menerima nomor HP dan kata sandi ini, lalu
         *  pindah ke sana. Tidak dipakai di mode host. */
        @JavascriptInterface public void loginFind(String phone, String password) {
            // Ignored in host mode. The current server, which may be null, is passed in, and the
            // app switches only when the lookup returns a different base. Otherwise the page's
            // __findFail receives the message.
            String json;
            try {
                json = new JSONObject().put("phone", phone).put("password", password).toString();
            } catch (Exception e) { return; }
            if (SERVER_ONLY) return;
            String lan = server;
            new Thread(() -> {
                String base = CodeFinder.find(lan, "https://app.server.example", "/api/login", json);
                runOnUiThread(() -> {
                    if (base != null && !base.equals(lan)) {
                        useServer(base);
                        openServer(json);
                    } else {
                        web.evaluateJavascript("window.__findFail && window.__findFail('"
                            + "Nomor HP atau kata sandi salah. Akun ini juga tidak ditemukan di server lain di WiFi ini."
                            + "')", null);
                    }
                });
            }).start();
        }

        /** Masuk dengan kode; di mode lokal, server pemilik kode dicari dulu. */
        @JavascriptInterface public void loginCode(String code) {
            // In local mode the code's owner server is looked up off the UI thread. A null result
            // calls __codeFail; any other result is saved and the login is opened there.
            String json;
            try {
                json = new JSONObject().put("code", code).toString();
            } catch (Exception e) {
                return;
            }
            if (SERVER_ONLY) {
                // Mode host: server sudah tetap, langsung buka.
                runOnUiThread(() -> openServer(json));
                return;
            }
            String lan = server;
            new Thread(() -> {
                String base = CodeFinder.find(lan, "https://app.server.example", json);
                runOnUiThread(() -> {
                    if (base == null) {
                        web.evaluateJavascript("window.__codeFail && window.__codeFail('"
                            + "Kode tidak ditemukan di server mana pun di WiFi ini. "
                            + "Pastikan HP memakai WiFi rumah dan servernya menyala, atau minta kode baru."
                            + "')", null);
                        return;
                    }
                    useServer(base);
                    openServer(json);
                });
            }).start();
        }

        /** Kembali ke setup untuk ganti server (mode lokal saja). */
        @JavascriptInterface public void changeServer() {
            // Local mode only: returns to setup and closes this screen.
            if (SERVER_ONLY) return;
            runOnUiThread(() -> {
                startActivity(new Intent(MainActivity.this, SetupActivity.class));
                finish();
            });
        }

        @JavascriptInterface public void retry() {
            runOnUiThread(MainActivity.this::home);
        }
    }

    /* ===== WebView ===== */
    private class Client extends WebViewClient {
        /**
         * File URLs, the local asset host and the exact server host stay in the WebView. Any other
         * link goes to an external app. If no app handles it, the tap does nothing, because true
         * is still returned.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            if ("file".equals(u.getScheme()) || LOCAL_HOST.equals(u.getHost())) return false;
            Uri srv = server != null ? Uri.parse(server) : null;
            if (srv != null && srv.getHost() != null && srv.getHost().equals(u.getHost())) return false;
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
            catch (android.content.ActivityNotFoundException ignored) {}
            return true;
        }

        /**
         * Returning null lets every other request go to the network as normal.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            if (LOCAL_HOST.equals(r.getUrl().getHost()))
                return asset(r.getUrl().getPath());
            return null;
        }

        @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Ignores subresource errors and errors on internal pages, so showing an offline page
            // cannot start a loop of errors.
            if (!r.isForMainFrame()) return;
            if (LOCAL_HOST.equals(r.getUrl().getHost())) return;
            if ("file".equals(r.getUrl().getScheme())) return; // sudah halaman dalam

            if (SERVER_ONLY) {
                // Server tidak terjangkau: tampilkan halaman offline dari paket.
                v.loadUrl(OFFLINE);
                return;
            }
            // Mode lokal: tampilkan halaman offline, lalu cari port baru server.
            v.loadUrl(LOCAL + "?offline=1");
            followPort();
        }

        @Override public void onPageFinished(WebView v, String url) {
            CookieManager.getInstance().flush();
            // Simpan cookie sesi server ke preferensi.
            if (server != null && url != null && url.startsWith(server)) {
                // After a page from the server finishes, its cookie string is copied into
                // preferences under "cookie".
                String ck = CookieManager.getInstance().getCookie(server);
                if (ck != null)
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("cookie", ck).apply();
            }
        }
    }

    private class Chrome extends WebChromeClient {
        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                   FileChooserParams p) {
            // Cancels any earlier chooser that is still open, since the WebView expects each
            // callback to be answered.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            String accept = String.join(",", p.getAcceptTypes());
            boolean capture = p.isCaptureEnabled();

            // Foto: minta izin kamera dulu, kamera dibuka sesudah izin diberikan.
            if (capture && accept.contains("image")) {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    pendingCamera = true;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERM);
                }
                // true means the callback will be answered later, here by onActivityResult or the
                // permission result.
                return true;
            }
            if (capture && accept.contains("audio")) {
                Intent i = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                // If no recorder app exists, the code falls through to the generic picker.
                try { startActivityForResult(i, REQ_AUDIO); return true; }
                catch (android.content.ActivityNotFoundException ignored) {}
            }
            // createIntent builds the system picker from the page's accept types.
            try { startActivityForResult(p.createIntent(), REQ_FILES); }
            catch (android.content.ActivityNotFoundException e) { finishChooser(null); }
            return true;
        }

        @Override public void onGeolocationPermissionsShowPrompt(String origin,
                                                                 GeolocationPermissions.Callback cb) {
            // Web geolocation is always refused. Pages get location through the bridge's locate
            // instead.
            cb.invoke(origin, false, false);
        }
    }

    /* ===== Push ===== */

    /** Buat kanal notifikasi tugas (Android 8 ke atas). */
    static void ensureChannel(Context c) {
        // Static so other components with a Context can call it. Channels exist from API 26, and
        // an existing channel is left as is, since its importance cannot be changed after
        // creation.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL, "Tugas dan pengingat", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Tugas baru, pengingat dan kabar dari keluarga atau ART");
        nm.createNotificationChannel(ch);
    }

    /**
     * Initializes Firebase once per process with explicit options, then stores the token and
     * forwards it to the page. Exceptions are swallowed so push setup cannot stop startup.
     */
    private void initPush() {
        ensureChannel(this);
        // Tanpa app id Firebase, push dilewati.
        if ("YOUR_FCM_APP_ID".isEmpty()) return;
        try {
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FCM_APP_ID")
                    .setApiKey("YOUR_FCM_API_KEY")
                    .setProjectId("YOUR_FCM_PROJECT_ID")
                    .setGcmSenderId("YOUR_FCM_SENDER_ID").build());
            }
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_PUSH, token).apply();
                tokenChanged(token);
            });
        } catch (Exception ignored) {}
    }

    /**
     * Reads the volatile current once into a local, so a concurrent onDestroy cannot null it
     * halfway. The token is quoted before being handed to the page's optional __artPushToken.
     */
    static void tokenChanged(String token) {
        MainActivity a = current;
        if (a == null || a.web == null || token == null) return;
        a.runOnUiThread(() -> a.web.evaluateJavascript(
            "window.__artPushToken && window.__artPushToken(" + JSONObject.quote(token) + ")", null));
    }

}
