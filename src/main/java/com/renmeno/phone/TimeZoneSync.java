package com.renmeno.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

/**
 * Pushes this phone's default timezone to a device when the device reports a different one.
 * A manual override per device disables the automatic push.
 */
final class TimeZoneSync {
    private static final String PREFS = "tz";

    private static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when this device has been pinned to a manually chosen timezone (auto-sync disabled). */
    static boolean manual(Context c, String baseUrl) {
        return baseUrl != null && getPrefs(c).getBoolean("manual:" + baseUrl, false);
    }

    static void setManual(Context c, String baseUrl, boolean manual) {
        if (baseUrl == null) return;
        getPrefs(c).edit().putBoolean("manual:" + baseUrl, manual).apply();
    }

    /** The timezone id this phone is currently using (e.g. "America/New_York"). */
    static String phoneZone() {
        return TimeZone.getDefault().getID();
    }

    /** Readable label for a timezone id: the city name plus the zone's display name. */
    static String label(String id) {
        String city = id.substring(id.lastIndexOf('/') + 1).replace('_', ' ');
        try {
            TimeZone tz = TimeZone.getTimeZone(id);
            return city + " (" + tz.getDisplayName() + ")";
        } catch (Exception e) {
            return city;
        }
    }

    /** Read the "tz=" field out of a ';'-separated status reply, or null if absent. */
    static String zoneOf(String status) {
        if (status == null) return null;
        for (String part : status.split(";")) {
            if (part.startsWith("tz=")) return part.substring(3).trim();
        }
        return null;
    }

    /**
     * If auto-sync is enabled for this device and its zone differs from ours, push ours. Performs
     * network I/O, so call it off the main thread. Returns the reply, or null if nothing was sent.
     */
    static String maybeSync(Context c, String baseUrl, String statusBody) {
        String mirrorZone = zoneOf(statusBody);
        String phone = phoneZone();
        if (mirrorZone == null || baseUrl == null || manual(c, baseUrl) || mirrorZone.equals(phone)) return null;
        return send(baseUrl, phone);
    }

    /** Send a timezone id to the device; returns its reply, or null on failure. */
    static String send(String baseUrl, String zone) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + "/timezone?z=" + Uri.encode(zone));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            int code = conn.getResponseCode();
            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) bo.write(buf, 0, n);
            }
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Selectable timezone ids. */
    static final String[] ZONES = {
        "America/New_York", "America/Chicago", "America/Denver", "America/Phoenix", "America/Los_Angeles",
        "America/Anchorage", "Pacific/Honolulu", "America/Toronto", "America/Vancouver",
        "America/Halifax", "America/St_Johns", "America/Mexico_City", "America/Sao_Paulo",
        "Europe/London", "Europe/Paris", "Europe/Berlin", "Europe/Madrid", "Europe/Rome",
        "Europe/Amsterdam", "Europe/Stockholm", "Europe/Athens", "Europe/Moscow",
        "Africa/Johannesburg",
        "Asia/Dubai", "Asia/Kolkata", "Asia/Singapore", "Asia/Hong_Kong", "Asia/Tokyo", "Asia/Seoul",
        "Australia/Perth", "Australia/Sydney", "Pacific/Auckland", "UTC"
    };

}
