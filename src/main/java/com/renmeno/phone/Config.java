/*
 * Keeps the mirror in use and a list of every remembered mirror in one private SharedPreferences
 * file. The current mirror sits under three single keys, while the list is one string of lines,
 * each holding id, base and name separated by tabs; clean turns tabs and newlines in names into
 * spaces so that format stays parseable. save writes the current mirror and then remember merges
 * it into the list, while forget removes an entry and picks a new current one. The parse and
 * normalize helpers turn discovery replies and typed input into the values save expects.
 */
package com.renmeno.phone;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;

/** Which mirrors this phone knows about, and which one is in use.
 *
 *  base stored normalised (e.g. http://192.168.1.5:8080). */
public class Config {
    private static final String PREFS  = "mirror_prefs";
    private static final String K_BASE = "mirror_base";
    private static final String K_NAME = "mirror_name";
    private static final String K_ID   = "mirror_id";
    private static final String K_LIST = "mirrors";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * getBase returns null when no mirror has been saved, which is the test isConfigured uses;
     * getId defaults to empty, meaning no id is known.
     */
    public static String getBase(Context c)    { return prefs(c).getString(K_BASE, null); }
    public static String getName(Context c)    { return prefs(c).getString(K_NAME, "your mirror"); }
    public static String getId(Context c)      { return prefs(c).getString(K_ID, ""); }
    public static boolean isConfigured(Context c) { return getBase(c) != null; }

    /** The label of the mirror in use. */
    public static String getLabel(Context c) {
        return new Mirror(getId(c), getBase(c), getName(c)).label();
    }

    /** The last four characters of the id, upper-cased. */
    public static String shortId(String id) {
        if (id == null) return "";
        String u = id.toUpperCase();
        // Keeps only the tail: "abcdef12" gives "EF12", while an id of four characters or fewer is
        // returned whole.
        return u.length() > 4 ? u.substring(u.length() - 4) : u;
    }

    public static void save(Context c, String base, String name, String id) {
        if (id == null) id = "";
        // apply writes to disk later, but reads through the same prefs see the new values at once,
        // so the known call inside remember already sees this mirror.
        prefs(c).edit().putString(K_BASE, base).putString(K_NAME, name).putString(K_ID, id).apply();
        remember(c, id, base, name);
    }

    /** Keep the id already on record unless the address changed. */
    public static void save(Context c, String base, String name) {
        // On a first save there is no stored base, so the stored id, empty by default, is kept as
        // it is.
        String keep = getId(c);
        // A different address means the stored id describes a different mirror.
        if (getBase(c) != null && getBase(c).equals(base) == false) keep = "";
        save(c, base, name, keep);
    }

    /** Every mirror remembered; falls back to the one in use when the list is
     *  empty. */
    public static java.util.List<Mirror> known(Context c) {
        java.util.List<Mirror> out = new java.util.ArrayList<Mirror>();
        String raw = prefs(c).getString(K_LIST, "");
        // An empty string splits into one empty line, which fails the length test; lines without
        // three fields or with an empty base are dropped.
        for (String line : raw.split("\n")) {
            String[] p = line.split("\t", 3);
            if (p.length == 3 && p[1].length() > 0) out.add(new Mirror(p[0], p[1], p[2]));
        }
        // With no usable list, the current mirror is returned alone, so callers always get at
        // least the one in use.
        if (out.isEmpty() && getBase(c) != null) {
            out.add(new Mirror(getId(c), getBase(c), getName(c)));
        }
        return out;
    }

    private static void remember(Context c, String id, String base, String name) {
        // Fields are written in the order id, base, name to match the parse in known.
        String one = id + "\t" + base + "\t" + clean(name) + "\n";
        StringBuilder out = new StringBuilder();
        boolean wrote = false;
        for (Mirror m : known(c)) {
            // Same id, new address is a roam; an id-less entry is matched by
            // address instead, or it would pile up beside every roam.
            boolean same = id.length() > 0 ? (m.id.equals(id)
                || (m.id.length() == 0 && m.base.equals(base))) : m.base.equals(base);
            // Any entry at the same address is replaced as well, even one with a different id, so
            // an address never appears twice.
            if (same == false && m.base.equals(base)) same = true;
            // Every match collapses into one line placed where the first match stood: with A (id
            // x, base p) and B (no id, base q), saving id x at base q replaces A with the new line
            // and drops B.
            if (same) { if (wrote == false) { out.append(one); wrote = true; } continue; }
            out.append(m.id).append('\t').append(m.base).append('\t').append(clean(m.name)).append('\n');
        }
        // A mirror that matched nothing is appended at the end.
        if (wrote == false) out.append(one);
        prefs(c).edit().putString(K_LIST, out.toString()).apply();
    }

    /** Remove a mirror from the list; if it was the one in use, switch to
     *  another remembered mirror or clear the connection. */
    public static void forget(Context c, Mirror m) {
        StringBuilder out = new StringBuilder();
        for (Mirror x : known(c)) {
            // An entry is removed only when both its base and its id match.
            if (x.base.equals(m.base) && x.id.equals(m.id)) continue;
            out.append(x.id).append('\t').append(x.base).append('\t').append(clean(x.name)).append('\n');
        }
        prefs(c).edit().putString(K_LIST, out.toString()).apply();

        if (m.base.equals(getBase(c)) && m.id.equals(getId(c))) {
            // known falls back to the current mirror when the list is now empty, so rest can still
            // hold m itself; that case counts as nothing left.
            java.util.List<Mirror> rest = known(c);
            if (rest.isEmpty() || (rest.size() == 1 && rest.get(0).base.equals(m.base)
                    && rest.get(0).id.equals(m.id))) {
                // Clearing the list as well leaves no stale entries, and isConfigured becomes
                // false.
                prefs(c).edit().remove(K_BASE).remove(K_NAME).remove(K_ID).remove(K_LIST).apply();
            } else {
                // The first remaining entry becomes current; only the single keys are rewritten,
                // and the list stays as filtered.
                Mirror f = rest.get(0);
                prefs(c).edit().putString(K_BASE, f.base).putString(K_NAME, f.name)
                        .putString(K_ID, f.id).apply();
            }
        }
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ');
    }

    /** Pull the mirror's display name out of the discovery reply, or null
     *  when there is none. */
    public static String parseName(String reply) {
        if (reply == null) return null;
        final String key = "name=";
        int i = reply.indexOf(key);
        if (i < 0) return null;
        // Everything from the first "name=" to the end is the name, so a name may contain ';':
        // "id=ab12;name=Hall" gives "Hall".
        String name = reply.substring(i + key.length()).trim();
        return name.length() == 0 ? null : name;
    }

    /** Pull the mirror's id out of the discovery reply (empty when there is
     *  none). */
    public static String parseId(String reply) {
        if (reply == null) return "";
        int n = reply.indexOf("name=");
        // Only the part before "name=" is searched, so a name that contains "id=" cannot be read
        // as the id.
        String head = n >= 0 ? reply.substring(0, n) : reply;
        for (String kv : head.split(";")) {
            if (kv.startsWith("id=")) return kv.substring(3).trim();
        }
        return "";
    }

    /** A mirror the phone knows about. */
    public static final class Mirror {
        public final String id, base, name;
        Mirror(String id, String base, String name) {
            // A null id becomes empty, so label and the matching in remember can call methods on
            // id without a null check.
            this.id = id == null ? "" : id; this.base = base; this.name = name;
        }
        /** The name, followed by the id tail when the id is known. */
        public String label() {
            // Two spaces and a hash join the name and the id tail, as in "Hall  #EF12".
            return id.length() == 0 ? name : name + "  #" + shortId(id);
        }
    }

    /** Normalise typed input into a base URL, or null if it is empty.
     *  Adds http:// when no scheme is given and port 8080 when no port is. */
    public static String normalize(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
        // strip trailing slashes so concatenating "/state" yields ...:8080/state
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        try {
            URL u = new URL(s);
            if (u.getPort() == -1) {
                s = u.getProtocol() + "://" + u.getHost() + ":8080" + u.getFile();
            }
        } catch (Exception e) {
        }
        // If the text is not a valid URL, the trimmed form with its scheme added is returned
        // unchanged.
        return s;
    }
}
