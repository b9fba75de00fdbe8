/*
 * Keeps one home circle in the "geo" SharedPreferences and registers it as a GMS geofence, falling
 * back to a LocationManager proximity alert; both deliver to GeoReceiver through the same
 * PendingIntent. Transitions are appended to a JSON queue in the same prefs by enqueue, which
 * schedules GeoSyncJob. That job calls send, which posts the queue to /api/geo with the server and
 * cookie from the "art" prefs and then trims the sent events with clear. The queue methods
 * synchronize on the class so concurrent enqueue and clear calls do not overwrite each other's
 * edits.
 */
package id.dranotro.app;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GEOFENCING KEHADIRAN — titik home (lat/lng/radius) didaftarkan sebagai
 * geofence GMS atau ProximityAlert; transisi keluar/masuk dicatat ke antrean
 * lalu DIKIRIM ke server via /api/geo.
 */
final class Geo {
    private Geo() {
    }

    /**
     * Keys used in this file are lat and lng (stored as strings), radius, queue, last and engine.
     */
    static final String PREFS = "geo";
    /**
     * A fixed job id makes each scheduleSync call replace the pending sync job instead of adding
     * another one.
     */
    private static final int JOB_ID = 7701;
    /**
     * When the queue grows past this size, the oldest events are dropped from the front; a 201st
     * event removes index 0.
     */
    private static final int MAX_QUEUE = 200;

    static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean hasFine(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Android 10 there is no separate background permission, so holding fine location is
     * enough there.
     */
    static boolean hasBackground(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || c.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Lokasi HP nyala? */
    static boolean locationOn(Context c) {
        // A missing LocationManager counts as off. On Android 9 and above the master location
        // switch decides; on older versions either the GPS or the network provider being on counts
        // as on.
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Status ke UI: none | foreground (cuma "saat aplikasi dipakai") | always |
     * gps-off (izin ada, tapi lokasi HP dimatikan).
     */
    static String permission(Context c) {
        // The checks run in order and the first failure wins. For example, fine granted but
        // background denied reports "foreground" even when location is switched off.
        if (!hasFine(c)) return "none";
        if (!hasBackground(c)) return "foreground";
        if (!locationOn(c)) return "gps-off";
        return "always";
    }

    /** radius <= 0 → LEPAS home. Tersimpan + geofence langsung ditaruh ulang. */
    static void setHome(Context c, double lat, double lng, int radius) {
        // Doubles are stored as strings because SharedPreferences has no double type, and register
        // parses them back. apply updates the in-memory prefs at once, so register below already
        // sees the new values.
        android.content.SharedPreferences.Editor e = prefs(c).edit();
        if (radius <= 0) {
            e.remove("lat").remove("lng").remove("radius");
        } else {
            e.putString("lat", Double.toString(lat)).putString("lng", Double.toString(lng))
                    .putInt("radius", radius);
        }
        e.apply();
        register(c);
    }

    private static PendingIntent intent(Context c) {
        // FLAG_MUTABLE on Android 12 and above lets the system add transition extras. The fixed
        // request code and target make every call return the same PendingIntent, which is what
        // lets register remove earlier registrations.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(c, 1, new Intent(c, GeoReceiver.class), flags);
    }

    /**
     * Lepas geofence dan ProximityAlert lama, lalu pasang geofence GMS; kalau
     * GMS gagal atau tidak tersedia → ProximityAlert.
     */
    static void register(Context ctx) {
        // The application context is used because the listeners and PendingIntent outlive the
        // caller.
        Context c = ctx.getApplicationContext();
        PendingIntent pi = intent(c);
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        try {
            GeofencingClient gc = LocationServices.getGeofencingClient(c);
            gc.removeGeofences(pi);
        } catch (Throwable ignored) {
        }
        try {
            if (lm != null && hasFine(c)) lm.removeProximityAlert(pi);
        } catch (Throwable ignored) {
        }
        android.content.SharedPreferences p = prefs(c);
        // With no saved home or no fine permission, the method ends after the removals above. This
        // is how setHome with radius <= 0 leaves nothing registered.
        if (!p.contains("lat") || !hasFine(c)) return;
        double lat = Double.parseDouble(p.getString("lat", "0"));
        double lng = Double.parseDouble(p.getString("lng", "0"));
        // The 150 m default applies only if lat is stored without a radius.
        int r = p.getInt("radius", 150);
        try {
            // The responsiveness of 60000 ms allows an alert to arrive up to a minute late.
            Geofence g = new Geofence.Builder()
                    .setRequestId("rumah")
                    .setCircularRegion(lat, lng, r)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setNotificationResponsiveness(60000)
                    .build();
            GeofencingRequest req = new GeofencingRequest.Builder()
                    .setInitialTrigger(0) // tanpa pemicu awal
                    .addGeofence(g).build();
            // Success records "gms" as the engine. A failure reported asynchronously falls back to
            // a proximity alert.
            LocationServices.getGeofencingClient(c)
                    .addGeofences(req, pi)
                    .addOnSuccessListener(v -> p.edit().putString("engine", "gms").apply())
                    .addOnFailureListener(e -> proximity(c, lm, lat, lng, r, pi));
        } catch (Throwable t) {
            proximity(c, lm, lat, lng, r, pi); // GMS tidak tersedia
        }
    }

    private static void proximity(Context c, LocationManager lm, double lat, double lng,
                                  int r, PendingIntent pi) {
        try {
            if (lm != null && hasFine(c)) {
                // An expiration of -1 keeps the alert until it is removed. "android" is recorded
                // only if the alert was added.
                lm.addProximityAlert(lat, lng, r, -1, pi);
                prefs(c).edit().putString("engine", "android").apply();
            }
        } catch (Throwable ignored) {
        }
    }

    // ---- antrean + kirim ----

    /** Panggilan dari main-thread (GeoReceiver) ATAU BG-thread — synchronized. */
    static synchronized void enqueue(Context c, String type, long atMillis) {
        // Repeats of the last stored type are dropped, so out, out keeps one "out" and out, back,
        // back keeps two events. If the JSON fails, the event and the "last" update are both lost,
        // but a sync is still scheduled.
        android.content.SharedPreferences p = prefs(c);
        String last = p.getString("last", "");
        if (type.equals(last)) return; // transisi sama berturut-turut diabaikan
        try {
            JSONArray q = new JSONArray(p.getString("queue", "[]"));
            q.put(new JSONObject().put("type", type).put("at", atMillis));
            while (q.length() > MAX_QUEUE) q.remove(0);
            p.edit().putString("queue", q.toString()).putString("last", type).apply();
        } catch (Exception ignored) {
        }
        scheduleSync(c);
    }

    static synchronized String queue(Context c) {
        return prefs(c).getString("queue", "[]");
    }

    /** Buang sentCount event pertama yang sudah terkirim; event yang masuk
     *  di tengah pengiriman tetap di antrean. */
    static synchronized void clear(Context c, int sentCount) {
        // Removes only the first sentCount entries. For example, if three were sent and two
        // arrived meanwhile, clear(3) on five entries keeps indices 3 and 4.
        android.content.SharedPreferences p = prefs(c);
        try {
            JSONArray q = new JSONArray(p.getString("queue", "[]"));
            JSONArray rest = new JSONArray();
            for (int i = sentCount; i < q.length(); i++) rest.put(q.get(i));
            p.edit().putString("queue", rest.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** Antrean dikirim lewat JobScheduler begitu ada jaringan. */
    static void scheduleSync(Context c) {
        // Waits for any network connection, retries with exponential backoff starting at 60 s, and
        // persists across reboots; scheduling errors are ignored.
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(c, GeoSyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(60000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build();
        try {
            js.schedule(info);
        } catch (Exception ignored) {
        }
    }

    /** Kirim antrean ke server. true = beres (terkirim, atau ditolak server
     *  dengan 403/422 sehingga dibuang). */
    static boolean send(Context c) {
        // Takes a snapshot of the queue; n counts the events in that snapshot so clear removes
        // exactly those.
        String qj = queue(c);
        int n;
        try {
            n = new JSONArray(qj).length();
        } catch (Exception e) {
            return true; // antrean tak terbaca → tidak diulang
        }
        if (n == 0) return true;
        // Server + cookie sesi dibaca dari SharedPreferences "art".
        android.content.SharedPreferences sess =
                c.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
        String base = sess.getString(MainActivity.KEY_SERVER, null);
        String cookie = sess.getString("cookie", null);
        // Returning false makes GeoSyncJob ask for a retry with backoff.
        if (base == null || cookie == null) return false; // belum dipair
        HttpURLConnection conn = null;
        try {
            URL url = new URL(base + "/api/geo");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Cookie", cookie);
            // The stored queue text is embedded as is, giving for example
            // {"events":[{"type":"out","at":...}]}.
            byte[] body = ("{\"events\":" + qj + "}").getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            // 403 and 422 are treated like success, so the rejected events are dropped rather than
            // resent.
            if (code == 200 || code == 403 || code == 422) {
                clear(c, n);
                return true;
            }
            return false; // respons lain — antrean tetap, job di-retry
        } catch (Exception ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
