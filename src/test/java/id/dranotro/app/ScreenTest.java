/*
 * Robolectric tests for MainActivity's WebView screen. They cover the update gate for old engines,
 * the asset host, the offline page, link routing and cookie saving, and the login hashes. They
 * also cover speech output and input, the file chooser with camera, audio and file picks, location
 * fixes, back handling, bridge values, the web geolocation prompt and restoring saved state. Each
 * test calls start(), which builds the activity through the shared controller and discards intents
 * started during setup. choose() and answer() drive the page's file callback and the result of the
 * last startActivityForResult.
 */
package id.dranotro.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebSettings;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static final String HOME = "https://app.server.example/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so a test can save this activity's instance state through the same
     * controller.
     */
    private final ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class);
    private MainActivity a;
    private WebView web;

    private MainActivity start() {
        a = ctl.setup().get();
        web = AppTest.web(a);
        // Empties the started-activity queue so later assertions see only intents the test itself
        // caused.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        return a;
    }

    private String url() { return shadowOf(web).getLastLoadedUrl(); }
    private String js() { return shadowOf(web).getLastEvaluatedJavascript(); }
    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

    /**
     * Only the URL and the main-frame flag are read by the client under test; the other answers
     * are fixed.
     */
    private static WebResourceRequest req(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Opens the file chooser; the array holds what the page's callback received. */
    private Uri[][] choose(String accept, boolean capture) {
        // Starts as {EMPTY}, so a null after the callback shows the chooser was cancelled, which a
        // never-called callback would not show.
        Uri[][] got = {{Uri.EMPTY}};
        chrome().onShowFileChooser(web, v -> got[0] = v, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        });
        return got;
    }

    private void answer(int result, Intent data) {
        ShadowActivity s = shadowOf(a);
        // Answers the most recent startActivityForResult, then drains the looper so posted page
        // callbacks have run.
        Intent asked = s.peekNextStartedActivityForResult().intent;
        s.receiveResult(asked, result, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A user agent reporting Chrome 83 makes start-up show the bundled update page, and engine
     * reports 83. openStore starts a view intent with the market scheme. continueAnyway stores
     * "old_ok" and loads the home page.
     */
    @Test public void oldEngineShowsUpdatePage() throws Exception {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 Chrome/83.0.4103.106 Mobile Safari/537.36");
        start();
        assertEquals("file:///android_asset/update.html", url());
        assertEquals(83, AppTest.call(a, "engine"));
        AppTest.call(a, "openStore");
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        AppTest.call(a, "continueAnyway");
        assertTrue(app.getSharedPreferences("art", 0).getBoolean("old_ok", false));
        assertEquals(HOME, url());
    }

    /**
     * Main-frame requests to the asset host are answered with HTML from the web folder, here a
     * page that calls ARTApp.loginCode. An unknown asset gives a 404 response. Server requests
     * return null, so the WebView fetches them itself.
     */
    @Test public void assetsAreServedFromWebFolder() throws Exception {
        start();
        WebResourceResponse r = client().shouldInterceptRequest(web,
            req("https://appassets.androidplatform.net/tugas", true));
        assertEquals("text/html", r.getMimeType());
        assertTrue(new String(r.getData().readAllBytes()).contains("ARTApp.loginCode"));
        r = client().shouldInterceptRequest(web, req("https://appassets.androidplatform.net/x.js", false));
        assertEquals(404, r.getStatusCode());
        assertNull(client().shouldInterceptRequest(web, req(HOME + "app.js", false)));
    }

    /**
     * An error on a subresource leaves the page alone. An error on the main frame loads the
     * offline page, and the retry bridge call loads the home page again.
     */
    @Test public void mainFrameErrorShowsOfflineAndRetryGoesHome() throws Exception {
        start();
        client().onReceivedError(web, req(HOME + "logo.png", false), null);
        assertEquals(HOME, url());
        client().onReceivedError(web, req(HOME, true), null);
        assertEquals("file:///android_asset/offline.html", url());
        AppTest.call(a, "retry");
        assertEquals(HOME, url());
    }

    /**
     * Links on the server host return false and start nothing, so they stay in the WebView. Other
     * hosts return true and are handed to a view intent carrying the same URI.
     */
    @Test public void otherHostsLeaveTheWebView() {
        start();
        assertFalse(client().shouldOverrideUrlLoading(web, req(HOME + "tugas", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client().shouldOverrideUrlLoading(web, req("https://maps.example/x", true)));
        assertEquals(Uri.parse("https://maps.example/x"), shadowOf(a).getNextStartedActivity().getData());
    }

    /**
     * A page finishing on another host saves nothing. Finishing on the server host copies the
     * server's cookie string into prefs "art", key "cookie", where GeoSyncJob reads it for its
     * Cookie header.
     */
    @Test public void serverCookieIsSaved() {
        start();
        CookieManager.getInstance().setCookie("https://app.server.example", "sid=abc");
        client().onPageFinished(web, "https://other.example/");
        assertNull(app.getSharedPreferences("art", 0).getString("cookie", null));
        client().onPageFinished(web, HOME);
        assertEquals("sid=abc", app.getSharedPreferences("art", 0).getString("cookie", null));
    }

    /**
     * loginServer and loginCode load the home page with "#masuk=" plus the URI-encoded JSON of the
     * credentials or the code. After changeServer, loginFind neither finishes the activity nor
     * loads a new page here.
     */
    @Test public void loginOpensServerWithJson() throws Exception {
        start();
        AppTest.call(a, "loginServer", "08123", "pw");
        assertEquals(HOME + "#masuk=" + Uri.encode("{\"phone\":\"08123\",\"password\":\"pw\"}"), url());
        AppTest.call(a, "loginCode", "123456");
        assertEquals(HOME + "#masuk=%7B%22code%22%3A%22123456%22%7D", url());
        AppTest.call(a, "changeServer");
        AppTest.call(a, "loginFind", "08123", "pw");
        assertFalse(a.isFinishing());
        assertEquals(HOME + "#masuk=%7B%22code%22%3A%22123456%22%7D", url());
    }

    /**
     * Text spoken before the engine reports SUCCESS is held. Only the latest text, "halo", is
     * spoken once it starts, so the earlier one was replaced. An utterance error still reports
     * done to the page.
     */
    @Test public void speechWaitsForEngineAndReportsDone() throws Exception {
        start();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        AppTest.call(a, "speak", "tunggu");
        AppTest.call(a, "speak", "halo");
        assertTrue(tts.getSpokenTextList().isEmpty());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(java.util.List.of("halo"), tts.getSpokenTextList());
        tts.getUtteranceProgressListener().onError("u1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__ttsDone && window.__ttsDone()", js());
    }

    /**
     * hasListen stays false until some activity resolves the recognizer intent. The heard text
     * goes to the page as a JSON string literal, so its quotes arrive escaped.
     */
    @Test public void recognizerResultReachesPage() throws Exception {
        start();
        assertEquals(false, AppTest.call(a, "hasListen"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "speech";
        ri.activityInfo.name = "speech.Listen";
        shadowOf(app.getPackageManager())
            .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
        assertEquals(true, AppTest.call(a, "hasListen"));
        AppTest.call(a, "listen");
        ArrayList<String> heard = new ArrayList<>();
        heard.add("sapu \"lantai\"");
        answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("window.__artHeard&&window.__artHeard(\"sapu \\\"lantai\\\"\")", js());
    }

    /**
     * With camera permission, an image accept type with capture enabled starts
     * ACTION_IMAGE_CAPTURE, writing to a content URI from the app's file provider under
     * cache/camera. RESULT_OK with no data still returns that output URI, since the photo is
     * written there.
     */
    @Test public void cameraChooserReturnsProviderUri() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        Uri[][] got = choose("image/*", true);
        Intent cam = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("id.dranotro.app.files", out.getAuthority());
        assertTrue(new java.io.File(a.getCacheDir(), "camera").isDirectory());
        answer(Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, got[0]);
    }

    /**
     * When the camera request, code 20, is denied, the page's callback gets null so the chooser is
     * closed.
     */
    @Test public void cameraRefusedCancelsChooser() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start();
        Uri[][] got = choose("image/*", true);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(20, new String[]{Manifest.permission.CAMERA},
            new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(got[0]);
    }

    /** The device's WebView engine parses picker results; here it is this single-pick stand-in. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PickerEngine {
        @Implementation protected static Uri[] parseResult(int result, Intent data) {
            return result == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * An audio accept type with capture enabled starts the sound-recorder action, and a PDF
     * without capture goes to a picker. A picked URI comes back alone. A cancelled pick returns
     * null.
     */
    @Config(shadows = PickerEngine.class)
    @Test public void audioAndFilePicksReturnTheirUris() {
        start();
        Uri pick = Uri.parse("content://media/1");
        Uri[][] got = choose("audio/*", true);
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION,
            shadowOf(a).peekNextStartedActivityForResult().intent.getAction());
        answer(Activity.RESULT_OK, new Intent().setData(pick));
        assertArrayEquals(new Uri[]{pick}, got[0]);
        got = choose("application/pdf", false);
        answer(Activity.RESULT_OK, new Intent().setData(pick));
        assertArrayEquals(new Uri[]{pick}, got[0]);
        got = choose("application/pdf", false);
        answer(Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    /**
     * With fine location granted and GPS on, one simulated fix at accuracy 25 is sent as JSON with
     * lat, lng and acc through window.__artLocated, and the update listener is then removed. A
     * denial for request code 23 reports an error message to the page.
     */
    @Test public void locateReportsGoodFixOrRefusal() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled("gps", true);
        AppTest.call(a, "locate");
        Location fix = new Location("gps");
        fix.setLatitude(-6.2);
        fix.setLongitude(106.8);
        fix.setAccuracy(25);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__artLocated && window.__artLocated(\"{\\\"lat\\\":-6.2,\\\"lng\\\":106.8,\\\"acc\\\":25}\")", js());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        a.onRequestPermissionsResult(23, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js().contains("Izin lokasi ditolak"));
    }

    /**
     * Back first asks the page through JavaScript, and the callback gets a JSON-encoded result.
     * "\"true\"" means the page handled it, so there is no goBack. "false" goes back only while
     * the WebView can go back.
     */
    @Test public void backAsksPageThenHistory() {
        start();
        a.onBackPressed();
        ValueCallback<String> cb = shadowOf(web).getLastEvaluatedJavascriptCallback();
        shadowOf(web).setCanGoBack(true);
        cb.onReceiveValue("\"true\"");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        cb.onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        cb.onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    /**
     * battery reads the BatteryManager capacity property. server has no trailing slash. pushToken
     * is an empty string while no token is saved.
     */
    @Test public void bridgeFacts() throws Exception {
        start();
        shadowOf(app.getSystemService(BatteryManager.class))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
        assertEquals(77, AppTest.call(a, "battery"));
        assertEquals("1.10.5", AppTest.call(a, "version"));
        assertEquals("https://app.server.example", AppTest.call(a, "server"));
        assertEquals(true, AppTest.call(a, "serverOnly"));
        assertEquals("", AppTest.call(a, "pushToken"));
    }

    /**
     * The page's geolocation prompt for the server origin is answered with allow set to false.
     * Saving state and building a new activity from that bundle must restore the WebView history
     * with the pushed entry as current.
     */
    @Test public void webGeolocationRefusedAndStateRestored() {
        start();
        boolean[] allowed = {true};
        chrome().onGeolocationPermissionsShowPrompt("https://app.server.example",
            (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        shadowOf(web).pushEntryToHistory(HOME + "tugas");
        Bundle saved = new Bundle();
        ctl.saveInstanceState(saved);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals(HOME + "tugas", AppTest.web(again).copyBackForwardList().getCurrentItem().getUrl());
    }
}
