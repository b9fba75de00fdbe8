/*
 * Tests for the home-area feature. They cover how Geo.setHome registers the area and which engine
 * it records, the permission steps the page walks through the bridge, and GeoReceiver turning
 * proximity-alert and Play services geofence broadcasts into queued events. They also check
 * re-registration and job scheduling after boot or update, and how GeoSyncJob's HTTP status
 * decides what stays queued. The Alerts shadow applies to every test here and keeps registered
 * alerts in a static map, so tests clear it before asserting. The "engine" pref shows which path
 * Geo took.
 */
package id.dranotro.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoTest.Alerts.class)
public class GeoTest {
    /**
     * Application context shared by every call in a test, so prefs written by Geo and read by the
     * assertions are the same store.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the proximity alerts the device would hold. */
    @Implements(LocationManager.class)
    public static class Alerts extends ShadowLocationManager {
        /**
         * Static, so it is shared by every shadow instance and outlives each test; callers clear
         * it first. Each value is "lat,lng,radius" with the radius printed as a float, e.g.
         * "-6.2,106.8,120.0".
         */
        static final java.util.Map<PendingIntent, String> held = new java.util.HashMap<>();
        /**
         * Replaces the platform call so a registration is only recorded, keyed by its
         * PendingIntent; registering again with an equal PendingIntent overwrites the entry.
         */
        @Implementation protected void addProximityAlert(double lat, double lng, float r, long exp, PendingIntent pi) {
            held.put(pi, lat + "," + lng + "," + r);
        }
        @Implementation protected void removeProximityAlert(PendingIntent pi) { held.remove(pi); }
    }

    /** Google Play services answering every geofence call with success. */
    @Implements(LocationServices.class)
    public static class GmsOk {
        /**
         * The dynamic proxy implements every GeofencingClient method by returning an already
         * completed successful task, so any add or remove through Play services succeeds at once.
         */
        @Implementation public static GeofencingClient getGeofencingClient(Context c) {
            return (GeofencingClient) java.lang.reflect.Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(),
                new Class<?>[]{GeofencingClient.class}, (p, m, args) -> Tasks.forResult(null));
        }
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Null until Geo has finished registering, which is why tests poll on it.
     */
    private String engine() { return Geo.prefs(app).getString("engine", null); }
    private void fine() { shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); }

    /**
     * With only the Alerts shadow in place, Geo is expected to record the "android" engine and
     * register one proximity alert. Registration ends asynchronously, so the loop polls up to 200
     * × 50 ms. Calling setHome with zero coordinates and radius 0 must then remove the alert and
     * drop the stored latitude.
     */
    @Test public void setHomeFallsBackToProximityAlertAndRemoves() throws Exception {
        fine();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Alerts.held.clear();
        AppTest.call(a, "setHome", -6.2, 106.8, 120);
        for (int i = 0; i < 200 && engine() == null; i++) { Thread.sleep(50); idle(); }
        assertEquals("android", engine());
        assertEquals(List.of("-6.2,106.8,120.0"), List.copyOf(Alerts.held.values()));
        AppTest.call(a, "setHome", 0.0, 0.0, 0);
        assertTrue(Alerts.held.isEmpty());
        assertFalse(Geo.prefs(app).contains("lat"));
    }

    /**
     * instrumentedPackages makes Robolectric instrument the Play services location package;
     * shadows such as GmsOk only apply to instrumented classes.
     */
    @Config(instrumentedPackages = "com.google.android.gms.location", shadows = GmsOk.class)
    @Test public void setHomeWithGmsRecordsGms() {
        fine();
        Geo.setHome(app, -6.2, 106.8, 120);
        idle();
        assertEquals("gms", engine());
    }

    /**
     * Walks the states geoPermission reports. "none" holds with nothing granted, and askGeo then
     * requests fine location. Once fine is granted it reports "foreground", and the result for
     * request code 21 shows a dialog whose positive button asks for background location. With both
     * granted but location off it reports "gps-off", and askGeo opens the location settings. With
     * location on it reports "always", and askGeo makes the page re-check by dispatching
     * visibilitychange.
     */
    @Test public void askGeoGoesStepByStep() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(false);
        assertEquals("none", AppTest.call(a, "geoPermission"));
        AppTest.call(a, "askGeo");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        fine();
        assertEquals("foreground", AppTest.call(a, "geoPermission"));
        a.onRequestPermissionsResult(21, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("gps-off", AppTest.call(a, "geoPermission"));
        // Drains earlier started activities so the next read sees only what askGeo starts.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        AppTest.call(a, "askGeo");
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(lm).setLocationEnabled(true);
        assertEquals("always", AppTest.call(a, "geoPermission"));
        AppTest.call(a, "askGeo");
        assertEquals("document.dispatchEvent(new Event('visibilitychange'))",
            shadowOf(AppTest.web(a)).getLastEvaluatedJavascript());
    }

    /** A geofencing event intent as Google Play services delivers it. */
    private static Intent gmsEvent(int transition) {
        // The geofence is written to a parcel and marshalled to bytes because the geofence-list
        // extra carries a list of byte arrays.
        Parcel p = Parcel.obtain();
        ((android.os.Parcelable) new Geofence.Builder().setRequestId("rumah")
            .setCircularRegion(-6.2, 106.8, 120).setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(transition).build()).writeToParcel(p, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(p.marshall());
        p.recycle();
        Location at = new Location("gps");
        // This time, 1234, is what the receiver is expected to store as the event's "at".
        at.setTime(1234L);
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
            .putExtra("com.google.android.location.intent.extra.triggering_location", at);
    }

    /**
     * Four broadcasts leave three entries. The two identical proximity exits give a single "out",
     * the Play services enter gives "back", and the Play services exit takes its "at" from the
     * triggering location. geoClear(2) then drops the first two entries and keeps the last.
     */
    @Test public void receiverQueuesTransitionsOnce() throws Exception {
        GeoReceiver r = new GeoReceiver();
        r.onReceive(app, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        r.onReceive(app, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        r.onReceive(app, gmsEvent(Geofence.GEOFENCE_TRANSITION_ENTER));
        r.onReceive(app, gmsEvent(Geofence.GEOFENCE_TRANSITION_EXIT));
        JSONArray q = new JSONArray(Geo.queue(app));
        assertEquals(3, q.length());
        assertEquals("out", q.getJSONObject(0).getString("type"));
        assertEquals("back", q.getJSONObject(1).getString("type"));
        assertEquals(1234L, q.getJSONObject(2).getLong("at"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Geo.queue(app), AppTest.call(a, "geoQueue"));
        AppTest.call(a, "geoClear", 2);
        assertEquals(1, new JSONArray(Geo.queue(app)).length());
    }

    /**
     * The home is written straight into prefs, as if it had been set before a reboot. After the
     * package-replaced and boot broadcasts the map holds one alert with radius 90, so the second
     * registration did not add a separate entry. Job 7701 must be persisted across reboots, run
     * GeoSyncJob, and need any network.
     */
    @Test public void bootRegistersAgainAndSchedulesSync() throws Exception {
        fine();
        Geo.prefs(app).edit().putString("lat", "-6.2").putString("lng", "106.8").putInt("radius", 90).commit();
        JobScheduler js = app.getSystemService(JobScheduler.class);
        Alerts.held.clear();
        new GeoReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        new GeoReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (int i = 0; i < 200 && Alerts.held.isEmpty(); i++) { Thread.sleep(50); idle(); }
        assertEquals(List.of("-6.2,106.8,90.0"), List.copyOf(Alerts.held.values()));
        JobInfo job = js.getPendingJob(7701);
        assertTrue(job.isPersisted());
        assertEquals(GeoSyncJob.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    /** Runs GeoSyncJob against a local server answering status; returns whether it asked to retry. */
    private boolean sync(int status, List<String> seen) throws Exception {
        // Records the Cookie header and the body. On 200 it queues a "late" event while the
        // request is still open, so the test can check the job removes only the events it sent.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/api/geo", ex -> {
            seen.add(ex.getRequestHeaders().getFirst("Cookie") + " "
                + new String(ex.getRequestBody().readAllBytes()));
            if (status == 200) Geo.enqueue(app, "late", 9L);
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        srv.start();
        try {
            app.getSharedPreferences("art", 0).edit()
                .putString("server", "http://127.0.0.1:" + srv.getAddress().getPort())
                .putString("cookie", "sid=abc").commit();
            GeoSyncJob job = Robolectric.buildService(GeoSyncJob.class).create().get();
            // onStartJob returning true means the job keeps working on another thread; the loop
            // waits up to 500 × 20 ms (10 s) for jobFinished.
            assertTrue(job.onStartJob(null));
            ShadowJobService s = shadowOf(job);
            for (int i = 0; i < 500 && !s.getIsJobFinished(); i++) Thread.sleep(20);
            assertTrue(s.getIsJobFinished());
            return s.getIsRescheduleNeeded();
        } finally {
            srv.stop(0);
        }
    }

    /**
     * Starting MainActivity once stores the default server, which sync then replaces with the
     * local one. A 200 reply posts the queue with the saved cookie, asks for no retry, and leaves
     * only "late". A 500 reply asks for a retry and keeps both events. A 403 or 422 reply asks for
     * no retry and empties the queue, so client errors drop events while server errors keep them.
     */
    @Test public void syncPostsQueueWithCookieAndDropsOnlySentOnes() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("https://app.server.example",
            app.getSharedPreferences("art", 0).getString("server", null));
        List<String> seen = new ArrayList<>();
        Geo.enqueue(app, "out", 5L);
        assertFalse(sync(200, seen));
        assertEquals(List.of("sid=abc {\"events\":[{\"type\":\"out\",\"at\":5}]}"), seen);
        assertEquals("[{\"type\":\"late\",\"at\":9}]", Geo.queue(app));
        Geo.enqueue(app, "back", 6L);
        assertTrue(sync(500, seen));
        assertEquals(2, new JSONArray(Geo.queue(app)).length());
        assertFalse(sync(403, seen));
        assertEquals(0, new JSONArray(Geo.queue(app)).length());
        Geo.enqueue(app, "out", 7L);
        assertFalse(sync(422, seen));
        assertEquals(0, new JSONArray(Geo.queue(app)).length());
    }
}
