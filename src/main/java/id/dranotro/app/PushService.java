/*
 * Receives FCM token updates and messages. New tokens are stored in the "art" prefs as push_token
 * and passed to MainActivity. Only messages with a notification payload are shown; data-only
 * messages are ignored.
 */
package id.dranotro.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Terima push FCM dan tampilkan sebagai notifikasi. */
public class PushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // Token disimpan ke prefs dulu, lalu diteruskan ke MainActivity.
        getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).edit()
                .putString(MainActivity.KEY_PUSH, token).apply();
        MainActivity.tokenChanged(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        RemoteMessage.Notification n = msg.getNotification();
        // Data-only messages have no notification part and are not shown.
        if (n == null) return;
        show(this, n.getTitle(), n.getBody());
    }

    /** Tampilkan notifikasi yang membuka MainActivity saat disentuh. */
    static void show(Context ctx, String title, String body) {
        // The "tugas" channel is made sure to exist before the builder uses it.
        MainActivity.ensureChannel(ctx);
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, MainActivity.CHANNEL)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFF009E4F)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The id is the low 28 bits of the current time, so it is always non-negative and
            // successive notifications usually do not replace one another.
            nm.notify((int) (System.currentTimeMillis() & 0xFFFFFFFL), b.build());
        }
    }
}
