/*
 * Builds a scrolling dialog of clock faces and rotation buttons, and sends the user's choices to
 * the mirror as plain HTTP GET requests. show makes a picker, and build lays out the views, opens
 * the dialog, starts the thumbnail ticker and asks the mirror for its current face and rotation.
 * Network calls run on short-lived threads and post their results back through ui, where face,
 * turn and status change only while open is true. mark repaints every tile and rotation button
 * from face and turn, so it runs after each change to either.
 */
package com.renmeno.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

/** Lists every clock face, draws each one small, and lets you put one on the
 *  mirror or leave the original clock in place. */
final class ClockPicker {
    private static final int BG       = 0xFF0E1116, PILL = 0xFF232B36, LEMON = 0xFFF5D634,
                             PILLTX   = 0xFFE7EEF6, MUTE = 0xFF8B9AA8, DARKTX = 0xFF10161D;

    // Rotation in degrees sent to the mirror, in the order of TURN_NAMES.
    private static final int[] TURNS = {0, 270, 90, 180};
    /**
     * TURNS and TURN_NAMES are paired by index, and turnBtns holds the button built for each
     * index, so all three must keep the same length of four.
     */
    private static final String[] TURN_NAMES = {"Upright", "Left", "Right", "Upside down"};

    /** Shown when the mirror answers but does not know this feature. */
    private static final String TOO_OLD =
        "This mirror needs Mirror Hub 1.2.26 or newer to change clocks.";

    private final Activity activity;
    /**
     * Request paths that begin with a slash, such as "/state" and "/clockface?…", are appended
     * straight to this, so it must not end in a slash.
     */
    private final String base;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * picker; every view update below goes through it.
     */
    private final Handler ui = new Handler();
    /** Draws the faces for the thumbnails. */
    private final ClockFaces faces = new ClockFaces();
    /**
     * Indexed by face number: slot 0 holds the original-clock button and slots 1 to 39 hold the
     * tiles, so the size bounds the highest face number.
     */
    private final View[] tiles = new View[ClockFaces.COUNT + 1];
    private final Button[] turnBtns = new Button[TURNS.length];
    /**
     * Every Thumb created, so the ticker can invalidate them all at once.
     */
    private final java.util.ArrayList<View> thumbs = new java.util.ArrayList<View>();
    private TextView status;
    /**
     * face -1 matches no tile, so nothing is ringed until loadState or send sets a real number;
     * turn starts at 0, which lights Upright.
     */
    private int face = -1, turn = 0;
    /**
     * Set just before the dialog shows and cleared on dismiss; the ticker and the background
     * results check it so they never update a closed sheet.
     */
    private boolean open;
    // Redraws the thumbnails while the sheet is open.
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Returning without reposting is what ends the loop after dismiss.
            if (open == false) return;
            for (View v : thumbs) v.invalidate();
            // Reposting itself gives a loop of roughly ten frames a second; each invalidate leads
            // to a fresh onDraw with the current time.
            ui.postDelayed(this, 100L);
        }
    };

    private ClockPicker(Activity activity, String base) {
        this.activity = activity; this.base = base;
    }

    static void show(Activity activity, String base) {
        new ClockPicker(activity, base).build();
    }

    private int dp(float v) {
        // Converts density-independent units to pixels and rounds: at a density of 2.75, dp(14) is
        // 38.5, which rounds to 39.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private void build() {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(BG);
        int pad = dp(14);
        col.setPadding(pad, pad, pad, pad);

        TextView head = new TextView(activity);
        head.setText("Choose a clock");
        head.setTextColor(PILLTX); head.setTextSize(20);
        col.addView(head);

        status = new TextView(activity);
        status.setText("Tap a clock to show it on the mirror.");
        status.setTextColor(MUTE); status.setTextSize(13);
        status.setPadding(0, dp(4), 0, dp(4));
        col.addView(status);

        // The rotation buttons.
        col.addView(label("TURN THE CLOCK ON THE GLASS"));
        LinearLayout turns = new LinearLayout(activity);
        turns.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < TURNS.length; i++) {
            // Each listener sends its own rotation.
            final int turnValue = TURNS[i];
            Button b = pill(TURN_NAMES[i]);
            b.setTextSize(12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, dp(44), i == 3 ? 1.5f : 1f);
            lp.leftMargin = dp(2); lp.rightMargin = dp(2);
            b.setOnClickListener(new View.OnClickListener() {
                // Face -1 leaves the face out of the request, so only the rotation changes.
                @Override public void onClick(View v) { send(-1, turnValue); } });
            turns.addView(b, lp); turnBtns[i] = b;
        }
        col.addView(turns);

        Button orig = pill("Original clock (plain white time)");
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, dp(48));
        olp.topMargin = dp(12);
        orig.setOnClickListener(new View.OnClickListener() {
            // Face 0 is the original clock; rotation -1 leaves the mirror's current turn
            // unchanged.
            @Override public void onClick(View v) { send(0, -1); } });
        col.addView(orig, olp);
        // Stored in slot 0 so mark gives it the selected look when face is 0.
        tiles[0] = orig;

        // group starts at -1 so the first face always opens a heading; each new heading also
        // resets row, so one family never shares a row with the previous one.
        int group = -1;
        LinearLayout row = null;
        final int cols = 3;
        for (int f = 1; f <= ClockFaces.COUNT; f++) {
            if (ClockFaces.groupOf(f) != group) { // a new family starts a new section
                group = ClockFaces.groupOf(f);
                col.addView(label(ClockFaces.GROUPS[group].toUpperCase()));
                row = null;
            }
            // Rows hold three tiles, so a fourth tile starts a new row.
            if (row == null || row.getChildCount() == cols) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                col.addView(row);
            }
            row.addView(tile(f));
            // Fills each family's last row up to three cells with empty weight-1 views, so its
            // tiles keep a third of the width instead of stretching.
            boolean lastOfFamily = f == ClockFaces.COUNT || ClockFaces.groupOf(f + 1) != group;
            while (lastOfFamily && row.getChildCount() < cols) {
                row.addView(new View(activity), new LinearLayout.LayoutParams(
                    0, 1, 1f));
            }
        }

        ScrollView sv = new ScrollView(activity);
        sv.setBackgroundColor(BG);
        sv.addView(col);

        // A null listener on Done just dismisses the dialog, which then runs the dismiss listener
        // below.
        AlertDialog d = new AlertDialog.Builder(activity)
            .setView(sv)
            .setPositiveButton("Done", null)
            .create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                // Clearing every message also drops the pending ticker run and any result posts
                // that have not run yet.
                open = false; ui.removeCallbacksAndMessages(null); }
        });
        // Must be true before loadState and the ticker start, or both return early.
        open = true;
        d.show();
        // Paints the starting state, with nothing ringed and Upright lit, before the mirror
        // answers.
        mark();
        ui.postDelayed(ticker, 100L);
        loadState();
    }

    private TextView label(String s) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(MUTE); t.setTextSize(12);
        t.setLetterSpacing(0.12f);
        t.setPadding(dp(2), dp(18), 0, dp(6));
        return t;
    }

    private Button pill(String s) {
        Button b = new Button(activity);
        b.setText(s);
        b.setTextColor(PILLTX); b.setTextSize(14);
        b.setAllCaps(false);
        b.setPadding(dp(4), 0, dp(4), 0);
        // Drop the default press elevation animation where it exists.
        try { b.setStateListAnimator(null); } catch (Exception ignored) { }
        return b;
    }

    /** One tile: the face drawn small over black, labelled by its number and
     *  name. */
    private View tile(final int f) {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(dp(5), dp(5), dp(5), dp(5));

        Thumb t = new Thumb(activity, f);
        // -1 is MATCH_PARENT: the thumbnail fills the cell width at a fixed height of 168 dp.
        cell.addView(t, new LinearLayout.LayoutParams(-1, dp(168)));
        thumbs.add(t);

        TextView name = new TextView(activity);
        name.setText(f + ". " + ClockFaces.NAMES[f]);
        name.setTextColor(PILLTX); name.setTextSize(11);
        name.setGravity(Gravity.CENTER);
        // Exactly two lines keeps every tile in a row the same height, whatever the length of the
        // name.
        name.setMinLines(2); name.setMaxLines(2);
        name.setPadding(0, dp(4), 0, 0);
        cell.addView(name);

        cell.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { send(f, -1); } });

        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMargins(dp(2), dp(2), dp(2), dp(2));
        cell.setLayoutParams(lp);
        // Registers the cell so mark rings it when face equals f.
        tiles[f] = cell;
        return cell;
    }

    /** Lemon ring around the face the mirror is showing, and the current
     *  rotation lit up. */
    private void mark() {
        for (int f = 0; f < tiles.length; f++) {
            if (tiles[f] == null) continue;
            // Slot 0 is the pill-shaped original-clock button, filled lemon with dark text when
            // selected; the other tiles keep a dark fill and get a 2 dp lemon stroke when
            // selected.
            boolean on = f == face;
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(f == 0 ? 24 : 10));
            bg.setColor(f == 0 ? (on ? LEMON : PILL) : 0xFF151A21);
            if (on && f != 0) bg.setStroke(dp(2), LEMON);
            tiles[f].setBackground(Ui.press(bg));
            if (f == 0) ((Button) tiles[0]).setTextColor(on ? DARKTX : PILLTX);
        }
        // The mirror's current rotation.
        for (int i = 0; i < TURNS.length; i++) {
            // If the mirror reports a turn that is not in TURNS, no button is lit.
            boolean on = TURNS[i] == turn;
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(22));
            bg.setColor(on ? LEMON : PILL);
            turnBtns[i].setBackground(Ui.press(bg));
            turnBtns[i].setTextColor(on ? DARKTX : PILLTX);
        }
    }

    /** Ask the mirror what it is showing so the ring is there the first time
     *  the sheet opens. */
    private void loadState() {
        new Thread(new Runnable() { public void run() {
            // Runs off the main thread because the request can block for up to the connect timeout
            // plus the read timeout.
            final String body = get(base + "/state");
            ui.post(new Runnable() { public void run() {
                // The sheet may have closed while the request was running.
                if (!open) return;
                if (body == null) { status.setText("Can't reach the mirror right now."); return; }
                // A mirror without this feature sends no clock fields.
                if (body.contains(";face=") == false) {
                    status.setText(TOO_OLD); return;
                }
                // The reply splits on ';' into key=value fields, so "…;face=7;faceturn=90" sets
                // face to 7 and turn to 90; "face=" does not match "faceturn=", and a field that
                // fails to parse is skipped, leaving the old value.
                for (String kv : body.split(";")) {
                    try {
                        if (kv.startsWith("face="))     face = Integer.parseInt(kv.substring(5).trim());
                        if (kv.startsWith("faceturn=")) turn = Integer.parseInt(kv.substring(9).trim());
                    } catch (Exception ignored) { }
                }
                mark();
            } });
        } }, "mh-clockstate").start();
    }

    private void send(final int f, final int t) {
        status.setText("Sending…");
        new Thread(new Runnable() { public void run() {
            // Builds only the parts being changed: (5, -1) gives "f=5", (-1, 90) gives "turn=90",
            // and (5, 90) gives "f=5&turn=90".
            String q = (f >= 0 ? "f=" + f : "") + (f >= 0 && t >= 0 ? "&" : "")
                     + (t >= 0 ? "turn=" + t : "");
            final String body = get(base + "/clockface?" + q);
            ui.post(new Runnable() { public void run() {
                if (!open) return;
                if (body == null) { status.setText("Can't reach the mirror right now."); return; }
                // Any other answer means the mirror predates this feature.
                if (body.startsWith("clock face:") == false) {
                    status.setText(TOO_OLD); return;
                }
                // Only the parts actually sent are copied, so a rotation change keeps the face
                // already shown.
                if (f >= 0) face = f;
                if (t >= 0) turn = t;
                status.setText("On the mirror: " + ClockFaces.name(face));
                mark();
            } });
        } }, "mh-clockface").start();
    }

    // ---- HTTP (raw, GET only) -----------------------------------------------

    private static String get(String url) {
        // Returns the response body as UTF-8 text, or null on any exception; a non-2xx reply
        // returns its error body instead of null, so callers tell failures apart by content.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000); c.setReadTimeout(3000);
            // Sending the request happens here; an HTTP error status is read as a code and does
            // not throw.
            int code = c.getResponseCode();
            // The error stream can be null, so the read is guarded and then yields an empty
            // string.
            java.io.InputStream in = (code >= 200 && code < 300)
                ? c.getInputStream() : c.getErrorStream();
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[1024]; int n;
                while ((n = in.read(b)) != -1) buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /** One thumbnail: a live draw of the face, redrawn by the ticker. */
    private final class Thumb extends View {
        /**
         * Shadows ClockPicker.face: this is the fixed face this thumbnail draws, not the face the
         * mirror is showing.
         */
        private final int face;
        Thumb(Context c, int face) {
            super(c); this.face = face;
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF000000); bg.setCornerRadius(dp(6));
            setBackground(bg);
            // Clips the face drawing to the rounded outline of the background.
            setClipToOutline(true);
        }
        @Override protected void onDraw(Canvas cv) {
            // Passes the current time on every draw, so together with the ticker's invalidates the
            // thumbnail animates.
            faces.draw(cv, face, getWidth(), getHeight(), 0, false, true,
                System.currentTimeMillis());
        }
    }
}
