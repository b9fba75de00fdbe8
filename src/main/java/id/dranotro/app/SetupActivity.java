/*
 * Setup screen for local mode: searches the home network for a server with CodeFinder.findServer,
 * starting from the saved one, off the UI thread. A found base is saved as the server and the
 * main screen opens; when nothing answers the user is told and the screen closes. Also holds the
 * probe and the local network prefixes that CodeFinder and MainActivity use.
 */
package id.dranotro.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetupActivity extends Activity {

    /** Port yang dicoba saat server lokal pindah port. */
    static final int[] PORTS = CodeFinder.PORTS;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        TextView t = new TextView(this);
        t.setText("Mencari server di WiFi ini…");
        t.setGravity(Gravity.CENTER);
        setContentView(t);
        String saved = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE)
            .getString(MainActivity.KEY_SERVER, null);
        new Thread(() -> {
            String url = CodeFinder.findServer(saved);
            runOnUiThread(() -> {
                if (url != null) {
                    getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).edit()
                        .putString(MainActivity.KEY_SERVER, url).apply();
                    startActivity(new Intent(this, MainActivity.class));
                } else {
                    Toast.makeText(this, "Server tidak ditemukan. Pastikan HP memakai WiFi rumah"
                        + " dan servernya menyala.", Toast.LENGTH_LONG).show();
                }
                finish();
            });
        }).start();
    }

    /** Server hidup kalau GET base + "/" menjawab 200 dalam batas waktu. */
    static boolean isServer(String base, int timeout) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + "/").openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Prefix "a.b.c." tiap alamat IPv4 lokal dari antarmuka yang menyala. */
    static List<String> localPrefixes() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || !a.isSiteLocalAddress()) continue;
                    String ip = a.getHostAddress();
                    String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
                    if (!out.contains(prefix)) out.add(prefix);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }
}
