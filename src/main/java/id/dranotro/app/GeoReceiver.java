/*
 * Receives boot and app-update broadcasts, which re-register the home fence and the sync job, and
 * location transitions, which become "out" on exit and "back" on entry in Geo's queue. A proximity
 * alert carries a boolean entering extra; anything else is parsed as a GMS geofencing event. No
 * network work happens here; sending is left to GeoSyncJob.
 */
package id.dranotro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Transisi geofence / ProximityAlert tiba di sini (main thread). CEPAT LALU
 * PULANG: catat ke antrean + jadwalkan JobService, jangan network di sini.
 */
public class GeoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Daftarkan ulang geofence dan jadwal kirim setelah reboot/update.
            Geo.register(ctx);
            Geo.scheduleSync(ctx);
            return;
        }
        // The proximity extra is checked before GMS parsing because only proximity alerts carry
        // it.
        if (intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            // ProximityAlert: extra "entering" langsung
            boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
            Geo.enqueue(ctx, entering ? "back" : "out", System.currentTimeMillis());
            return;
        }
        try {
            GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
            if (ev == null || ev.hasError()) return;
            int tr = ev.getGeofenceTransition();
            Location loc = ev.getTriggeringLocation();
            // Uses the fix time of the triggering location when it is positive, otherwise the
            // current time.
            long at = (loc != null && loc.getTime() > 0) ? loc.getTime() : System.currentTimeMillis();
            // Transition types other than exit and enter, such as dwell, enqueue nothing.
            if (tr == Geofence.GEOFENCE_TRANSITION_EXIT) {
                Geo.enqueue(ctx, "out", at);
            } else if (tr == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Geo.enqueue(ctx, "back", at);
            }
        } catch (Throwable ignored) {
            // GMS tidak tersedia — abaikan
        }
    }
}
