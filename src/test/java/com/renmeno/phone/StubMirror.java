package com.renmeno.phone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The stand-in mirror in stubs/, run as its own process as the README starts it, with what it prints. */
final class StubMirror implements AutoCloseable {
    final String base, id;
    final List<String> lines = new ArrayList<String>();
    private final Process process;

    /** Port 0 takes any free port. */
    StubMirror(String address, int port) throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MirrorStub.java",
            address, String.valueOf(port)).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String l; (l = r.readLine()) != null; ) synchronized (lines) { lines.add(l); }
            } catch (Exception ignore) { }
        });
        reader.setDaemon(true);
        reader.start();
        String up = waitFor("listening");
        id = up.split(" ")[1];
        base = up.substring(up.indexOf("http://"));
    }

    /** The first printed line containing part, waiting for it while the main looper runs. */
    String waitFor(final String part) {
        return until(() -> { synchronized (lines) {
            for (String l : lines) if (l.contains(part)) return l;
            return null;
        } });
    }

    int count(String part) {
        int n = 0;
        synchronized (lines) { for (String l : lines) if (l.contains(part)) n++; }
        return n;
    }

    /** What the mirror reports at /state now. */
    String state() { return MainActivity.httpGet(base + "/state", 2500); }

    @Override public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /** Runs the main looper, its clock keeping pace, until check gives something other than null or false (20 s at most). */
    static <T> T until(Callable<T> check) {
        long end = System.currentTimeMillis() + 20_000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                T v = check.call();
                if (v != null && !Boolean.FALSE.equals(v)) return v;
                Thread.sleep(20);
            }
        } catch (Exception e) { throw new AssertionError(e); }
        fail("timed out");
        return null;
    }

    /** Gives the phone the Wi-Fi address 127.0.0.1, this machine. */
    static void phoneOnLoopback() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        Context c = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The view on a's screen whose text, or hint, starts with text. */
    @SuppressWarnings("unchecked")
    static <V extends TextView> V view(Activity a, String text) {
        V v = find(a.getWindow().getDecorView(), text);
        if (v == null) fail("no view reads " + text);
        return v;
    }

    @SuppressWarnings("unchecked")
    static <V extends TextView> V find(View v, String text) {
        if (v instanceof TextView && (((TextView) v).getText().toString().startsWith(text)
            || String.valueOf(((TextView) v).getHint()).startsWith(text))) return (V) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
