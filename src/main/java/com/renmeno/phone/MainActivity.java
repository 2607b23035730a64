/*
 * Builds one scrolling control screen for a networked mirror and drives it with plain HTTP GETs
 * sent to the base URL of the mirror selected in Config. Buttons and sliders send commands on
 * short-lived background threads. fetchState and checkMirror read /state and /id off the UI thread
 * and hand their results back through the shared Handler ui. Casting asks the system for
 * screen-capture consent and passes the result to CaptureService. The castWatch loop then polls
 * CaptureService.casting and notice every second to flip the start/stop pair. onResume restarts
 * that loop and sends unconfigured users to SetupActivity; otherwise it re-reads state and checks
 * that the mirror still answers at its saved address.
 */
package com.renmeno.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    /**
     * onActivityResult matches this request code to pick out the screen-capture consent result;
     * results with any other code are ignored there.
     */
    private static final int REQ_PROJECT = 1001;
    /**
     * Request code passed along with the microphone and notification permission request.
     */
    private static final int REQ_PERMS = 1002;

    // ── Touch-first mirror UI ──
    private Button startBtn, stopBtn, mirrorBtn;
    // Re-assert the cast button every second — CaptureService.casting can
    // change without a refresh call.
    private final Handler ui = new Handler();
    /**
     * Runs on the main thread through ui and reschedules itself every 1000 ms until onPause
     * removes it. It is the only place a pending CaptureService.notice is shown, and it clears the
     * notice first, so each notice reaches status once.
     */
    private final Runnable castWatch = new Runnable() {
        @Override public void run() {
            showCastButton(CaptureService.casting);
            String note = CaptureService.notice;
            if (note != null) { CaptureService.notice = null; status.setText(note); }
            ui.postDelayed(this, 1000);
        }
    };
    /**
     * Shows exactly one of the pair: streaming true hides start and shows stop, false does the
     * reverse. The null guards let it run before onCreate assigns the buttons.
     */
    private void showCastButton(boolean streaming) {
        if (startBtn != null) startBtn.setVisibility(streaming ? View.GONE : View.VISIBLE);
        if (stopBtn != null) stopBtn.setVisibility(streaming ? View.VISIBLE : View.GONE);
    }
    /**
     * Stops the one-second loop while the screen is not in front; onResume starts it again.
     */
    @Override protected void onPause() { ui.removeCallbacks(castWatch); super.onPause(); }
    private SeekBar volBar, brightBar;
    private TextView status;
    // Base URL of the selected mirror, or null when none is set up.
    private String base() { return Config.getBase(this); }
    /**
     * Reached whenever no base is configured, from the gear button, and from the picker's last
     * row.
     */
    private void openSetup() { startActivity(new Intent(this, SetupActivity.class)); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Nothing on this screen for autofill to fill.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // ── Theme colours ──
        final int BG = 0xFF0E1116, CARD = 0xFF171D26, PILL = 0xFF232B36;
        final int LEMON = 0xFFF5D634, DARKTX = 0xFF10161D, PILLTX = 0xFFE7EEF6;
        final int MUTE = 0xFF8B9AA8, RED = 0xFFE0556A;
        // Bar colouring is wrapped so that a failure there does not stop the screen from being
        // built.
        try {
            getWindow().setStatusBarColor(BG);
            getWindow().setNavigationBarColor(BG);
        } catch (Exception ignore) {}

        // The root column holds every control in display order and is later wrapped in a
        // ScrollView; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(BG);
        col.setPadding(dp(22), dp(28), dp(22), dp(22));
        col.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        TextView title = new TextView(this);
        title.setText("Mirror Maverick");
        title.setTextColor(LEMON);                 // brand: lemon display heading
        title.setTextSize(30);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        TextView sub = new TextView(this);
        sub.setText("Cast & control your mirror");
        sub.setTextColor(MUTE);
        sub.setTextSize(14);
        sub.setPadding(dp(2), dp(2), 0, dp(20));

        // ── Screen share — the control-tab "hero action": one big lemon play-pill
        // with a dark pill Stop right below, both full-width, always one obvious tap.
        Button hero = pill("▶   Mirror my phone", LEMON, DARKTX, 64, 20, true);
        // The button is not hidden here; castWatch swaps it only once CaptureService.casting
        // actually becomes true.
        hero.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { requestAndStart(); }
        });
        Button stopHero = pill("■   Stop casting", PILL, RED, 56, 17, true);
        stopHero.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { stopMirroring(); }
        });
        // Show exactly one of the pair, tracking real projection state.
        startBtn = hero;
        stopBtn = stopHero;
        // Initial visibility comes from the service's static flag, so a recreated screen shows
        // Stop while casting is still running.
        showCastButton(CaptureService.casting);

        // Its label is filled in later by showMirror with the selected mirror's label and the
        // saved-mirror count.
        mirrorBtn = pill("📱  Mirror", PILL, PILLTX, 50, 15, true);
        mirrorBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showMirrorPicker(); }
        });

        // Mirror remote: wake · sleep · home.
        TextView remoteLbl = sectionLabel("MIRROR REMOTE");
        LinearLayout remote = new LinearLayout(this);
        remote.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams remP = new LinearLayout.LayoutParams(-1, -2);
        remP.topMargin = dp(8); remote.setLayoutParams(remP);
        // Each small pill sends a GET to base plus its path, or opens setup when no base is
        // configured.
        remote.addView(smallPill("☀  Wake", "/wake"));
        remote.addView(smallPill("☾  Sleep", "/sleep"));
        remote.addView(smallPill("⌂  Home", "/launcher"));

        // When NOT casting, choose what the mirror shows: the clock, or Home Assistant.
        TextView homeLbl = sectionLabel("WHEN NOT CASTING, SHOW");
        LinearLayout home = new LinearLayout(this);
        home.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams homP = new LinearLayout.LayoutParams(-1, -2);
        homP.topMargin = dp(8); home.setLayoutParams(homP);
        // smallPill registers each button's send listener in clicks. They are fetched back out
        // here so the replacement listeners below can send first and then add more behaviour.
        clockBtn = smallPill("🕐  Clock", "/homemode?m=clock");
        haBtn = smallPill("🏠  Home Assistant", "/homemode?m=ha");
        final View.OnClickListener clockSend = clicks.get(clockBtn);
        final View.OnClickListener haSend = clicks.get(haBtn);
        // This replaces the listener smallPill installed. clockSend still does the GET and the
        // status text, or opens setup when there is no base.
        clockBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clockSend.onClick(v);
                // Mark the chosen mode and open the clock picker.
                if (base() != null) { markHome("clock"); ClockPicker.show(MainActivity.this, base()); }
            }
        });
        // Same wrapping for the ha pill, with no picker.
        haBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { haSend.onClick(v); if (base() != null) markHome("ha"); }
        });
        home.addView(clockBtn);
        home.addView(haBtn);

        // Practice: opens the teleprompter for the selected mirror.
        TextView prompterLbl = sectionLabel("PRACTICE");
        Button prompter = pill("📜  Teleprompter", PILL, PILLTX, 56, 17, true);
        prompter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The teleprompter receives the base URL as the "base" extra; without a base the
                // setup screen opens instead.
                String mirrorBase = base();
                if (mirrorBase == null) { openSetup(); return; }
                try {
                    startActivity(new Intent(MainActivity.this, PrompterActivity.class)
                        .putExtra("base", mirrorBase));
                } catch (Exception e) {
                    // A failed start only shows a message; the screen stays as it was.
                    status.setText("Could not open the teleprompter.");
                }
            }
        });

        // Sliders card
        LinearLayout scard = new LinearLayout(this);
        scard.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(CARD); cbg.setCornerRadius(dp(18));
        scard.setBackground(cbg);
        scard.setPadding(dp(18), dp(10), dp(18), dp(18));
        // Full width, wrapped height, with an 18 dp gap above the card.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = dp(18); scard.setLayoutParams(sp);

        // Both bars run 0..100 (see labeledSlider); wireSlider later turns their changes into
        // requests.
        volBar = labeledSlider(scard, "Mirror volume");
        brightBar = labeledSlider(scard, "Mirror brightness");

        status = new TextView(this);
        status.setTextColor(MUTE); status.setTextSize(13); status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(18), 0, 0);
        status.setText("Tap Mirror my phone — you'll get one quick “Start now” prompt.");

        // Header row: title + a settings link (lets you manage/switch the linked mirror).
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take all free space, so the 48 dp gear stays at
        // the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));  // title fills, gear stays right
        Button gear = new Button(this);
        gear.setText("⚙");
        gear.setTextColor(PILLTX);
        gear.setTextSize(20);
        gear.setAllCaps(false);
        GradientDrawable gg = new GradientDrawable();
        gg.setColor(PILL); gg.setCornerRadius(dp(24));
        gear.setBackground(Ui.press(gg));
        try { gear.setStateListAnimator(null); } catch (Exception ignore) {}
        gear.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        gear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openSetup(); } });
        header.addView(title);
        header.addView(gear);

        // Add order is the on-screen order from top to bottom.
        col.addView(header);
        col.addView(sub);
        col.addView(mirrorBtn);
        col.addView(hero);
        col.addView(stopHero);
        col.addView(remoteLbl);
        col.addView(remote);
        col.addView(homeLbl);
        col.addView(home);
        col.addView(prompterLbl);
        col.addView(prompter);
        col.addView(scard);
        col.addView(status);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);
        // Fill-viewport stretches the column to at least the screen height, so the background
        // covers short content.
        sv.setFillViewport(true);
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));
        setContentView(sv);

        // Keys v and b with no offset send the raw 0..100 progress, e.g. dragging to 40 sends
        // /volume?v=40.
        wireSlider(volBar, "/volume", "v");
        wireSlider(brightBar, "/brightness", "b");
        // Sets mirrorBtn's label, then loads slider values and home mode when a base exists.
        refreshSwitcher();
        fetchState();
        // Ask for the microphone and notification permissions.
        requestRuntimePerms();
    }

    // Restart the cast watch and re-check the selected mirror.
    @Override protected void onResume() {
        super.onResume();
        // Removing first means the direct run() leaves exactly one loop scheduled; run() also
        // repaints at once instead of waiting a second.
        ui.removeCallbacks(castWatch); castWatch.run();
        refreshSwitcher();
        // When configured, this refreshes the label, loads state and verifies the mirror's address
        // in the background.
        if (!Config.isConfigured(this)) openSetup(); else { showMirror(null); fetchState(); checkMirror(); }
    }

    // ── Switcher + styled-UI helpers ──────────────────────────────
    private void refreshSwitcher() {
        showMirror(null);
    }

    private void showMirrorPicker() {
        chooseMirror();
    }

    // ── Styled-UI helpers ─────────────────────────────────────────
    private int dp(float v) { return Ui.dp(this, v); }

    /**
     * Builds a full-width button hdp dp tall. Its corner radius is half the height, so the ends
     * are fully round, e.g. hdp 64 gives a 32 dp radius. Dividing by 2f keeps the half for odd
     * heights.
     */
    private Button pill(String text, int bg, int fg, int hdp, float ts, boolean bold) {
        return Ui.pill(this, text, bg, fg, hdp, ts, bold);
    }

    // Home-mode picker state — a green pill marks the active mode.
    private Button clockBtn, haBtn;
    /**
     * Repaints both home pills. The one whose mode equals m turns green with dark text, and the
     * other returns to normal pill colours. A value matching neither "clock" nor "ha" leaves both
     * unhighlighted. Null buttons are skipped.
     */
    private void markHome(String m) {
        int GREEN = 0xFF2AD26A, PILL = 0xFF232B36, DARK = 0xFF10161D, PILLTX = 0xFFE7EEF6;
        Button[] bts = {clockBtn, haBtn};
        String[] modes = {"clock", "ha"};
        for (int i = 0; i < bts.length; i++) {
            if (bts[i] == null) continue;
            boolean active = modes[i].equals(m);
            GradientDrawable g = new GradientDrawable();
            g.setColor(active ? GREEN : PILL); g.setCornerRadius(dp(24));
            bts[i].setBackground(Ui.press(g));
            bts[i].setTextColor(active ? DARK : PILLTX);
        }
    }

    /**
     * Builds a weighted, equal-width pill 52 dp tall. Its send listener is stored in clicks, keyed
     * by the button, so callers can wrap it.
     */
    private Button smallPill(String label, final String path) {
        Button bt = new Button(this);
        bt.setText(label); bt.setTextColor(0xFFE7EEF6); bt.setTextSize(14); bt.setAllCaps(false);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF232B36); g.setCornerRadius(dp(24));
        bt.setBackground(Ui.press(g));
        try { bt.setStateListAnimator(null); } catch (Exception ignore) {}
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(52), 1);
        p.leftMargin = dp(4); p.rightMargin = dp(4); bt.setLayoutParams(p);
        View.OnClickListener go = new View.OnClickListener() {
            public void onClick(View v) {
                String mirrorBase = base();
                if (mirrorBase == null) { openSetup(); return; }   // nothing configured → go set up
                // sendGet ignores the reply, so status says Sent even when the mirror never
                // answered.
                sendGet(mirrorBase + path);
                status.setText("Sent → " + path);
            }
        };
        bt.setOnClickListener(go);
        clicks.put(bt, go);
        return bt;
    }
    /**
     * Maps each smallPill button to its original send listener; entries are never removed.
     */
    private final HashMap<View, View.OnClickListener> clicks = new HashMap<View, View.OnClickListener>();

    private TextView sectionLabel(String t) { return Ui.sectionLabel(this, t); }

    /**
     * Adds the label and then the bar to parent, and returns the bar so the caller can wire it.
     */
    private SeekBar labeledSlider(LinearLayout parent, String label) { return Ui.labeledSlider(this, parent, label); }

    /**
     * The value sent is progress plus offset; this overload uses an offset of 0.
     */
    private void wireSlider(SeekBar bar, final String path, final String key) { wireSlider(bar, path, key, 0); }
    private void wireSlider(SeekBar bar, final String path, final String key, final int offset) {
        // Debounce drags into one call 120ms after the last change, so a change
        // still lands even if the final-value callback is missed.
        final Runnable[] pending = new Runnable[1];
        // Changes not made by the user, such as fetchState's setProgress, are ignored, so loading
        // state never echoes back to the mirror. Each user change cancels the pending send and
        // posts a new one 120 ms later. Progress 30, 31, 32 arriving within 120 ms of each other
        // sends only key=32.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, final int p, boolean fromUser) {
                if (!fromUser) return;
                if (pending[0] != null) ui.removeCallbacks(pending[0]);
                // base() is read when the send fires rather than when the drag started, so the
                // request goes to whichever mirror is selected at that moment.
                pending[0] = new Runnable() { public void run() {
                    String b = base(); if (b != null) sendGet(b + path + "?" + key + "=" + (p + offset));
                } };
                ui.postDelayed(pending[0], 120);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            // On release the final value is sent at once; if the debounced send is still pending,
            // the same value may be sent twice.
            public void onStopTrackingTouch(SeekBar s) {
                String b = base(); if (b != null) sendGet(b + path + "?" + key + "=" + (s.getProgress() + offset));
            }
        });
    }

    // Read current mirror state (e.g. volume) from the mirror so the slider matches.
    private void fetchState() {
        // The base is captured before the thread starts, so the request targets the mirror
        // selected at call time.
        final String b = base();
        if (b == null) return;
        new Thread(new Runnable() { public void run() {
            // httpGet returns null on any network failure, and nothing changes then; a non-2xx
            // reply still returns its body text.
            String r = httpGet(b + "/state");
            if (r == null) return;
            // The raw reply goes to TimeZoneSync before it is parsed here.
            TimeZoneSync.maybeSync(MainActivity.this, b, r);
            try {
                // parse "key=val;..." minimal
                int vol = 50, bright = 50; String home = null;
                for (String part : r.split(";")) {
                    String[] kv = part.split("=");
                    // Pieces without exactly one '=' are skipped. A non-numeric number throws and
                    // is caught below, which drops the whole reply, so no slider moves.
                    if (kv.length != 2) continue;
                    if (kv[0].equals("vol")) vol = Integer.parseInt(kv[1].trim());
                    else if (kv[0].equals("bright")) bright = Integer.parseInt(kv[1].trim());
                    else if (kv[0].equals("home")) home = kv[1].trim();
                }
                // Final copies for the UI-thread runnable.
                final int fv = vol, fb = bright;
                final String fh = home;
                ui.post(new Runnable() { public void run() {
                    // These programmatic setProgress calls are not fromUser, so the slider
                    // listeners do not send them back.
                    volBar.setProgress(fv); brightBar.setProgress(fb);
                    if (fh != null) markHome(fh);
                } });
            } catch (Exception ignore) {}
        } }, "mh-state").start();
    }

    // ── Mirror selection and discovery ──────────────────────────
    private void showMirror(String note) {
        // With more than one saved mirror the label shows "▾" and the count, e.g. three saved
        // reads "label ▾ 3"; with one it shows "· add". Middle ellipsis keeps both ends of a long
        // label visible.
        if (mirrorBtn == null) return;
        List<Config.Mirror> mirrors = Config.known(this);
        if (!Config.isConfigured(this)) { mirrorBtn.setText("📱  Add a mirror"); return; }
        mirrorBtn.setSingleLine(true);
        mirrorBtn.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        mirrorBtn.setPadding(dp(18), 0, dp(18), 0);
        mirrorBtn.setText("📱  " + Config.getLabel(this)
            + (mirrors.size() > 1 ? "   ▾  " + mirrors.size() : "   ·   add"));
        // A non-null note is shown in status after the mirror's label; null leaves status
        // untouched.
        if (note != null && status != null) status.setText(Config.getLabel(this) + " " + note);
    }

    // Pick a mirror from the saved list; the selected one carries a check.
    private void chooseMirror() {
        // One row per saved mirror plus a final "find another" row. The check mark goes on the row
        // whose base and id both match the saved selection.
        final List<Config.Mirror> mirrors = Config.known(this);
        String[] items = new String[mirrors.size() + 1];
        for (int i = 0; i < mirrors.size(); i++) {
            Config.Mirror m = mirrors.get(i);
            boolean active = m.base.equals(Config.getBase(this))
                && m.id.equals(Config.getId(this));
            String host = m.base;
            // Falls back to the full base string when it does not parse as a URL.
            try { host = new URL(m.base).getHost(); } catch (Exception ignore) {}
            items[i] = (active ? "✓  " : "") + m.label() + "   •   " + host;
        }
        items[mirrors.size()] = "Find another mirror …";
        new AlertDialog.Builder(this).setTitle("Which mirror?")
            .setItems(items, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                // Index size() is the last row, which opens setup.
                if (w >= mirrors.size()) { openSetup(); return; }
                // Switching is refused while CaptureService reports casting, and the selection
                // stays unchanged.
                if (CaptureService.casting) {
                    status.setText("Stop casting before switching mirrors.");
                    return;
                }
                Config.Mirror m = mirrors.get(w);
                // Saving makes m the selection that base() and the Config getters return; the
                // label, state and address check then rerun for it.
                Config.save(MainActivity.this, m.base, m.name, m.id);
                showMirror(null);
                fetchState();
                checkMirror();
            } }).show();
    }

    // By IP the host answers at, or — if identity finds it elsewhere — by scanning.
    private void checkMirror() {
        // Snapshots base, id and name. Every save inside the thread first checks that base() still
        // equals b, so a selection changed during the check is not overwritten.
        final String b = base(); final String id = Config.getId(this); final String n = Config.getName(this);
        if (b == null) return;
        new Thread(new Runnable() { public void run() {
            // A reply counts as a mirror only if it contains the marker string; Config parses its
            // id and name.
            String r = httpGet(b + "/id");
            boolean isMirror = r != null && r.contains("examplemaker-mirror");
            String foundId = isMirror ? Config.parseId(r) : "";
            // No id on file yet: adopt the one this mirror reports.
            if (isMirror && id.length() == 0) {
                String foundName = Config.parseName(r);
                if (foundId.length() > 0 && b.equals(base())) {
                    Config.save(MainActivity.this, b,
                        foundName == null ? n : foundName, foundId);
                }
                // A null note refreshes the label without touching status.
                note(b, null); return;
            }
            // Same identity at the same address: only the name may be updated.
            if (isMirror && foundId.equals(id)) {
                // Same mirror identity — adopt a changed name silently.
                String name = Config.parseName(r);
                if (name != null && !name.equals(n) && b.equals(base())) Config.save(MainActivity.this, b, name, id);
                note(b, null); return;
            }
            // Without a saved id there is nothing to scan for, so a non-matching answer or silence
            // is only reported.
            if (id.length() == 0) { note(b, "(not answering)"); return; }  // no id on file
            // Blocks this background thread for up to about 15 s while the subnet is scanned.
            String found = findById(id);
            // A match at a new address is saved with the old name and id, then the label and state
            // refresh on the UI thread. Otherwise the message depends on whether some mirror
            // answered at the old address.
            if (found != null && b.equals(base())) {
                Config.save(MainActivity.this, found, n, id);
                ui.post(new Runnable() { public void run() { showMirror("(found at a new address)"); fetchState(); } });
            } else note(b, isMirror ? "(a different mirror answers at its address - choose a mirror above)" : "(not found on this Wi-Fi)");
        } }, "mh-check").start();
    }

    /**
     * Runs on the UI thread and applies only while forBase is still selected, so late results for
     * a mirror the user switched away from are dropped.
     */
    private void note(final String forBase, final String text) {
        ui.post(new Runnable() { public void run() { if (forBase.equals(base())) showMirror(text); } });
    }

    // Scan the /24 for the mirror that currently reports this id.
    private String findById(final String id) {
        Map<String, String> all = scan(this);
        if (all == null) return null;
        // If several hosts report the id, the last one wins.
        String hit = null;
        for (Map.Entry<String, String> e : all.entrySet()) if (id.equals(Config.parseId(e.getValue()))) hit = e.getKey();
        return hit;
    }

    /** The phone's Wi-Fi address as a dotted string, or null when it has none. */
    static String phoneIp(Context c) {
        String ip = null;
        try {
            WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int v = wm.getConnectionInfo().getIpAddress();
            // getIpAddress yields 0 when there is no address; Formatter renders the int as a
            // dotted string.
            if (v != 0) ip = Formatter.formatIpAddress(v);
        } catch (Exception ignore) {}
        return ip;
    }

    /** Every mirror answering /id on the phone's /24, base URL to reply; null without Wi-Fi. */
    static Map<String, String> scan(Context c) {
        String ip = phoneIp(c);
        if (ip == null || ip.lastIndexOf('.') < 0) return null;
        final String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
        final Map<String, String> hit = new ConcurrentSkipListMap<String, String>();
        // 64 threads cover 254 hosts in about four rounds. Each probe allows 700 ms to connect and
        // 700 ms to read, so a full scan is roughly 5.6 s at worst.
        ExecutorService pool = Executors.newFixedThreadPool(64);
        for (int i = 1; i <= 254; i++) {
            final String url = "http://" + prefix + i + ":8080";
            pool.execute(new Runnable() { public void run() {
                String r = httpGet(url + "/id", 700);
                if (r != null && r.contains("examplemaker-mirror")) hit.put(url, r);
            } });
        }
        pool.shutdown();
        // Waits at most 15 s, then returns whatever has been found.
        try { pool.awaitTermination(15, TimeUnit.SECONDS); } catch (InterruptedException ignore) {}
        return hit;
    }

    // ── HTTP helpers ──────────────────────────────────────────────
    private void sendGet(final String url) { new Thread(new Runnable() { public void run() { httpGet(url); } }, "mh-ctl").start(); }

    /**
     * Uses a 2500 ms timeout for both connecting and reading.
     */
    private String httpGet(String spec) { return httpGet(spec, 2500); }
    /**
     * Returns the body decoded as UTF-8 for any HTTP status, reading the error stream for non-2xx
     * codes. It returns an empty string when there is no stream and null on any exception such as
     * a timeout or bad URL. The connection is always closed.
     */
    static String httpGet(String spec, int timeout) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(spec).openConnection();
            c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
            int code = c.getResponseCode();
            InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) { byte[] buf = new byte[1024]; int n; while ((n = is.read(buf)) != -1) bo.write(buf, 0, n); }
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    // ── Permissions + casting ─────────────────────────────────────
    private void requestRuntimePerms() {
        // Collects only permissions not yet granted. The notification permission is checked only
        // on API 33 and above, and nothing is requested when all are granted.
        try {
            ArrayList<String> need = new ArrayList<String>();
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED)
                need.add(android.Manifest.permission.RECORD_AUDIO);
            if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                need.add(android.Manifest.permission.POST_NOTIFICATIONS);
            if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), REQ_PERMS);
        } catch (Exception ignore) {}
    }

    private void requestAndStart() {
        // Opens the system consent dialog; its answer arrives in onActivityResult under
        // REQ_PROJECT.
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mpm.createScreenCaptureIntent(), REQ_PROJECT);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // On consent, the result code and data Intent go to CaptureService as extras, and the
        // service starts in the foreground; a refusal or null data only updates status.
        if (reqCode != REQ_PROJECT) return;
        if (resultCode == RESULT_OK && data != null) {
            Intent svc = new Intent(this, CaptureService.class);
            svc.putExtra("resultCode", resultCode);
            svc.putExtra("resultData", data);
            startForegroundService(svc);
            // Just repaint — the watchdog flips the button once casting actually begins.
            status.setText("Casting… your phone should appear on the mirror.");
        } else {
            status.setText("Screen capture declined. Tap Mirror my phone to try again.");
        }
    }

    /**
     * Sends the STOP action and flips the buttons at once; castWatch still re-applies
     * CaptureService.casting every second afterwards.
     */
    private void stopMirroring() {
        Intent svc = new Intent(this, CaptureService.class);
        svc.setAction("com.renmeno.phone.STOP");
        startService(svc);
        showCastButton(false);
        status.setText("Stopped.");
    }
}
