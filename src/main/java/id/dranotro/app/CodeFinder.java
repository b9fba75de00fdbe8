/*
 * Finds another device's server on the local network, either any host that passes
 * SetupActivity.isServer (findServer) or one whose peek endpoint answers 200 to a posted body
 * (find). Both first probe a short list of known base URLs one by one, then sweep hosts 1 to 254
 * of every prefix from SetupActivity.localPrefixes on a 64-thread pool. The first matching base is
 * stored in an AtomicReference with compareAndSet, so later matches never replace it. The calling
 * thread blocks for the whole search and gets null when nothing answers before the deadline.
 */
package id.dranotro.app;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CARI PERANGKAT YANG SEDANG TAMPIL KODE PAIRING — dari HP apa pun di WiFi yang sama.
 * Panggil /api/pair/peek di setiap kemungkinan server; yang jawab 200 = peminta.
 */
final class CodeFinder {
    private CodeFinder() {
    }

    /** Rentang port 8080..8099 yang disapu. */
    static final int[] PORTS = new int[20];

    static {
        // Fills 8080 + i for i = 0..19, so the array holds 8080 through 8099.
        for (int i = 0; i < PORTS.length; i++) PORTS[i] = 8080 + i;
    }

    /** Port server rumah 8080..8089 yang disapu findServer. */
    static final int[] HOME_PORTS = {8080, 8081, 8082, 8083, 8084, 8085, 8086, 8087, 8088, 8089};

    static boolean hasCode(String base, String phrase, int timeout) {
        // Uses the default pairing peek path and sends the phrase as the request body.
        return answers(base, "/api/pair/peek", phrase, timeout);
    }

    /** POST body ke endpoint peek: 200 = ADA permintaan tunggu di server itu.
     *  Read-timeout 3× connect-timeout. */
    static boolean answers(String base, String peekPath, String body, int timeout) {
        // The read timeout is three times the connect timeout, so 700 ms to connect allows 2100 ms
        // to read. Any exception, such as a refused connection or a timeout, yields false, just as
        // a non-200 status does.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + peekPath).openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout * 3);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Because of the && short-circuit, the body is posted only to hosts that already pass the
     * isServer check.
     */
    private static boolean tryOne(String base, String peekPath, String body, int timeout) {
        // isServer dulu, baru endpoint peek.
        return SetupActivity.isServer(base, timeout) && answers(base, peekPath, body, timeout);
    }

    /**
     * Cari server di jaringan lokal — TANPA kode (cukup lolos SetupActivity.isServer).
     */
    static String findServer(String bindUrl) {
        // The insertion-ordered set keeps bindUrl first, then the same host on ports 8080..8089,
        // with duplicates dropped. A malformed bindUrl leaves only bindUrl itself in the set.
        Set<String> tried = new LinkedHashSet<>();
        if (bindUrl != null && !bindUrl.isEmpty()) {
            tried.add(bindUrl);
            try {
                URL u = new URL(bindUrl);
                // Port household di host yang SAMA dicoba dulu.
                for (int port : HOME_PORTS) {
                    tried.add(u.getProtocol() + "://" + u.getHost() + ":" + port);
                }
            } catch (Exception ignored) {
            }
        }
        for (String base : tried) {
            if (SetupActivity.isServer(base, 1200)) return base;
        }
        // Sapu SEMUA host di tiap prefix lokal, per ronde port; batas 60 dtk per ronde.
        AtomicReference<String> hit = new AtomicReference<>();
        // Round one sweeps only 8080. Round two sweeps the other nine household ports, 8081..8089,
        // and runs only if round one found nothing and the thread was not interrupted.
        int[][] rounds = new int[][] {
            {8080},                                         // 1) port server default
            java.util.Arrays.copyOfRange(HOME_PORTS, 1, HOME_PORTS.length), // 2) port household lainnya
        };
        for (int[] ports : rounds) {
            if (hit.get() != null || Thread.currentThread().isInterrupted()) break;
        // Each round gets its own pool and its own 60-second limit. Per prefix, round one queues
        // 254 tasks and round two queues 9 × 254.
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(64);
        for (String prefix : SetupActivity.localPrefixes()) {
            for (int h = 1; h <= 254; h++) {
                for (int port : ports) {
                    String base = "http://" + prefix + h + ":" + port;
                    // A base is skipped only when the exact same string was already probed in the
                    // sequential pass.
                    if (tried.contains(base)) continue;
                    pool.execute(() -> {
                        // Once a hit exists, tasks still in the queue return at once, so the pool
                        // drains quickly.
                        if (hit.get() != null) return;
                        if (SetupActivity.isServer(base, 700)) hit.compareAndSet(null, base);
                    });
                }
            }
        }
        pool.shutdown();
        try {
            long end = System.currentTimeMillis() + 60_000;
            while (hit.get() == null && !pool.isTerminated() && System.currentTimeMillis() < end) {
                pool.awaitTermination(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Interrupts running probes and drops queued ones, whether the loop stopped on a hit, on
        // completion, on the deadline or on an interrupt.
        pool.shutdownNow();
        } // tutup for (ronde port)
        return hit.get();
    }

    /** Prioritas: server yang baru dikonek, lalu bind, lalu sapuan jaringan. */
    static String find(String preferredBase, String bindUrl, String phrase) {
        return find(preferredBase, bindUrl, "/api/pair/peek", phrase);
    }

    static String find(String preferredBase, String bindUrl, String peekPath, String body) {
        Set<String> tried = new LinkedHashSet<>();
        if (preferredBase != null && !preferredBase.isEmpty()) {
            tried.add(preferredBase);
            try {
                URL u = new URL(preferredBase);
                for (int port : PORTS) {
                    tried.add(u.getProtocol() + "://" + u.getHost() + ":" + port);
                }
            } catch (Exception ignored) {
            }
        }
        if (bindUrl != null && !bindUrl.isEmpty()) tried.add(bindUrl);
        // 1) kandidat yang sudah diketahui dulu (cepat).
        for (String base : tried) {
            // Known candidates get a longer 1500 ms timeout than the 700 ms sweep probes.
            if (tryOne(base, peekPath, body, 1500)) return base;
        }
        // 2) sapuan jaringan lokal di semua PORTS, batas 90 dtk.
        List<String> locals = SetupActivity.localPrefixes();
        AtomicReference<String> found = new AtomicReference<>();
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(64);
        // Port is the outer loop, so every host on 8080 is queued before any host on 8081. That is
        // 20 × 254 tasks per prefix.
        for (int port : PORTS) {
            for (String prefix : locals) {
                for (int host = 1; host <= 254; host++) {
                    String base = "http://" + prefix + host + ":" + port;
                    if (tried.contains(base)) continue;
                    pool.execute(() -> {
                        if (found.get() != null) return;
                        if (tryOne(base, peekPath, body, 700)) found.compareAndSet(null, base);
                    });
                }
            }
        }
        pool.shutdown();
        try {
            long end = System.currentTimeMillis() + 90_000;
            // The caller wakes every 300 ms and stops on the first hit, when all tasks are done,
            // or after 90 seconds.
            while (found.get() == null && !pool.isTerminated() && System.currentTimeMillis() < end) {
                pool.awaitTermination(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
        return found.get();
    }
}
