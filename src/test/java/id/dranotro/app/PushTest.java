/*
 * Tests for push messaging: Firebase start-up in MainActivity, how PushService passes a new token
 * to prefs and the page, and which messages become notifications. message() always puts data keys
 * in the bundle and adds the notification keys for title and body only when a title is given. That
 * lets one helper build both data-only and notification messages.
 */
package id.dranotro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Passing a null title gives a message without notification keys, the data-only case.
     */
    private static RemoteMessage message(String title, String body) {
        Bundle b = new Bundle();
        b.putString("from", "sender");
        b.putString("tugas", "1");
        if (title != null) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.title", title);
            b.putString("gcm.n.body", body);
        }
        return new RemoteMessage(b);
    }

    /**
     * Firebase is expected to be set up during activity start-up. The token request is given 500
     * ms and a looper drain to complete. No token may be saved and no crash may follow, while the
     * "tugas" channel still exists.
     */
    @Test public void initPushStartsFirebaseAndFailsTokenQuietly() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(FirebaseApp.getApps(ctx).isEmpty());
        assertNotNull(FirebaseMessaging.getInstance());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ctx.getSharedPreferences("art", 0).getString("push_token", null));
        assertNotNull(ctx.getSystemService(NotificationManager.class).getNotificationChannel("tugas"));
    }

    /**
     * onNewToken is expected to post JavaScript that calls window.__artPushToken only if the page
     * defined it. The bridge's pushToken then returns the saved token.
     */
    @Test public void newTokenIsSavedAndReachesPage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(PushService.class).create().get().onNewToken("tok-1");
        shadowOf(Looper.getMainLooper()).idle();
        WebView w = AppTest.web(a);
        assertEquals("window.__artPushToken && window.__artPushToken(\"tok-1\")",
            shadowOf(w).getLastEvaluatedJavascript());
        assertEquals("tok-1", AppTest.call(a, "pushToken"));
    }

    /**
     * The data-only message must post nothing. The clock is advanced 10 ms between the two
     * notification messages, and both stay posted, so the second does not replace the first. The
     * order of getAllNotifications is not relied on, so the first message is found by its title.
     * It must use the "tugas" channel, the app icon, big-text style, auto-cancel, and a tap intent
     * that opens MainActivity.
     */
    @Test public void notificationMessagesShowAndDataOnlyDoesNot() {
        PushService s = Robolectric.buildService(PushService.class).create().get();
        s.onMessageReceived(message(null, null));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(nm).size());
        s.onMessageReceived(message("Tugas baru", "Cuci piring"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        s.onMessageReceived(message("Tugas lain", "Siram tanaman"));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        Notification n = all.get(0).extras.getString(Notification.EXTRA_TITLE).equals("Tugas baru")
            ? all.get(0) : all.get(1);
        assertEquals("tugas", n.getChannelId());
        assertEquals(R.drawable.ic_notif, n.getSmallIcon().getResId());
        assertEquals("Cuci piring", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
