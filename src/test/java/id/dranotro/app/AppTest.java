package id.dranotro.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Relies on the activity setting the WebView itself as its content view, so it is child 0 of
     * the content frame; wrapping it in a layout would make this cast throw.
     */
    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a method of the page bridge ARTApp as the WebView would. */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        // The bridge object is the one the activity registered on the WebView under the name
        // ARTApp, read back through the WebView shadow.
        Object bridge = shadowOf(web(a)).getJavascriptInterface("ARTApp");
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            // Matches on name and argument count only, so the first declared method with that
            // arity wins; boxed arguments such as -6.2, 106.8, 120 are unboxed by reflection into
            // double, double, int parameters.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            // Lets the bridge be called even when its class or method is not public.
            m.setAccessible(true);
            Object r = m.invoke(bridge, args);
            // Runs anything the bridge method posted to the UI thread, so callers can assert on
            // page loads or scripts right after the call returns.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return r;
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Starts the activity from the package's launch intent, as a launcher would. It checks four
     * things: the server home page is loaded, the user agent ends with the app token, the ARTApp
     * bridge is attached, and the "tugas" notification channel exists after start-up.
     */
    @Test public void startLoadsHomeWithBridgeAndChannel() {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage("id.dranotro.app");
        WebView w = web(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
        assertEquals("https://app.server.example/", shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" DranoTroApp/1.10.5"));
        assertNotNull(shadowOf(w).getJavascriptInterface("ARTApp"));
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("tugas"));
    }

    /**
     * A code link with a dash loads the code path with the dash removed, six digits in all.
     * newIntent on the running activity loads the new code in the same WebView. A five-digit code
     * and the same path over plain http both fall back to the home page.
     */
    @Test public void codeLinkOpensCodeOnServer() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.server.example/p/12-3456"));
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals("https://app.server.example/p/123456", shadowOf(web(ctl.get())).getLastLoadedUrl());
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.server.example/p/654321")));
        assertEquals("https://app.server.example/p/654321", shadowOf(web(ctl.get())).getLastLoadedUrl());
        Intent five = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.server.example/p/12345"));
        WebView w = web(Robolectric.buildActivity(MainActivity.class, five).setup().get());
        assertEquals("https://app.server.example/", shadowOf(w).getLastLoadedUrl());
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.server.example/p/123456"));
        w = web(Robolectric.buildActivity(MainActivity.class, other).setup().get());
        assertEquals("https://app.server.example/", shadowOf(w).getLastLoadedUrl());
    }

    /**
     * The handler records each request as method, URI and body. The assertion expects
     * CodeFinder.find to send a GET to / first and then a POST with the JSON body, and to return
     * the base it was given.
     */
    @Test public void codeFinderReturnsPreferredLocalBase() throws Exception {
        List<String> hits = new ArrayList<>();
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            hits.add(ex.getRequestMethod() + " " + ex.getRequestURI()
                + " " + new String(ex.getRequestBody().readAllBytes()));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        srv.start();
        try {
            String base = "http://127.0.0.1:" + srv.getAddress().getPort();
            assertEquals(base, CodeFinder.find(base, null, "{\"code\":\"123456\"}"));
            assertEquals(List.of("GET / ", "POST /api/pair/peek {\"code\":\"123456\"}"), hits);
        } finally {
            srv.stop(0);
        }
    }

    /**
     * The base is stored under prefs "art", key "server", which SetupActivity reads as its
     * starting point. The search runs on its own thread, so the loop sleeps and idles the looper
     * up to 100 times at 50 ms (5 s) until the activity finishes.
     */
    @Test public void setupSavesFoundServerAndOpensMain() throws Exception {
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        srv.start();
        try {
            String base = "http://127.0.0.1:" + srv.getAddress().getPort();
            Context c = RuntimeEnvironment.getApplication();
            c.getSharedPreferences("art", 0).edit().putString("server", base).commit();
            SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
            for (int i = 0; i < 100 && !s.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            assertTrue(s.isFinishing());
            assertEquals(MainActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
            assertEquals(base, c.getSharedPreferences("art", 0).getString("server", null));
        } finally {
            srv.stop(0);
        }
        // Nothing is expected to listen on port 1, so the connection fails and isServer answers
        // false from its catch path instead of throwing.
        assertFalse(SetupActivity.isServer("http://127.0.0.1:1", 500));
    }
}
