/*
 * Runs Geo.send on its own thread because onStartJob is called on the main thread. Returning true
 * keeps the job open until jobFinished, whose reschedule flag is the inverse of send's result.
 */
package id.dranotro.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Pengiriman antrean offline saat network datang. */
public class GeoSyncJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(() -> {
            // false = sudah beres (terkirim/terbuang), true = minta reschedule
            jobFinished(params, !Geo.send(getApplicationContext()));
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true; // diusir sistem → reschedule, antrean aman di prefs
    }
}
