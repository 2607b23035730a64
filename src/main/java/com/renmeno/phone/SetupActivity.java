/*
 * Adds a mirror by its typed address or by searching this Wi-Fi, lists the saved mirrors so one
 * can be forgotten, and sets the time zone of the mirror in use by hand. Built in code in the look
 * of MainActivity; network calls run on short-lived threads and post their results through ui.
 */
package com.renmeno.phone;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public class SetupActivity extends Activity {
    private static final int PILL = 0xFF232B36, LEMON = 0xFFF5D634, DARKTX = 0xFF10161D,
                             PILLTX = 0xFFE7EEF6, RED = 0xFFE0556A;

    private final Handler ui = new Handler();
    private LinearLayout found, saved;
    private TextView status;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Ui.screen(this, "Set up");
        status = (TextView) col.getChildAt(1);
        status.setText("Add your mirror by its address, or search this Wi-Fi.");

        final EditText address = Ui.box(this, "Mirror address, e.g. 192.168.1.5");
        address.setSingleLine(true);
        Button connect = Ui.pill(this, "Connect", LEMON, DARKTX, 56, 17, true);
        connect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { connect(address.getText().toString()); }
        });
        Button search = Ui.pill(this, "Search this Wi-Fi", PILL, PILLTX, 56, 17, true);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { search(); }
        });
        found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        saved = new LinearLayout(this);
        saved.setOrientation(LinearLayout.VERTICAL);

        col.addView(Ui.sectionLabel(this, "ADD BY ADDRESS"));
        col.addView(address);
        col.addView(connect);
        col.addView(Ui.sectionLabel(this, "FIND ON THIS WI-FI"));
        col.addView(search);
        col.addView(found);
        col.addView(Ui.sectionLabel(this, "SAVED MIRRORS"));
        col.addView(saved);
        listSaved();

        // The time zone is set on the mirror in use, so it is offered only once there is one.
        if (Config.isConfigured(this)) {
            col.addView(Ui.sectionLabel(this, "MIRROR TIME ZONE"));
            col.addView(zoneRow("Follow this phone: " + TimeZoneSync.label(TimeZoneSync.phoneZone()), null));
            for (String z : TimeZoneSync.ZONES) col.addView(zoneRow(TimeZoneSync.label(z), z));
        }
    }

    // Saves the typed address; back on the main screen checkMirror adopts the id and name it reports.
    private void connect(String typed) {
        String base = Config.normalize(typed);
        if (base == null) { status.setText("Type your mirror's address first."); return; }
        Config.save(this, base, Uri.parse(base).getHost());
        finish();
    }

    private void search() {
        status.setText("Searching this Wi-Fi…");
        found.removeAllViews();
        new Thread(new Runnable() { public void run() {
            final Map<String, String> hits = MainActivity.scan(SetupActivity.this);
            ui.post(new Runnable() { public void run() {
                if (hits == null) { status.setText("This phone is not on Wi-Fi."); return; }
                status.setText(hits.isEmpty() ? "No mirror found on this Wi-Fi." : "Tap your mirror to use it.");
                for (Map.Entry<String, String> e : hits.entrySet()) {
                    String r = e.getValue();
                    final Config.Mirror m = new Config.Mirror(Config.parseId(r), e.getKey(), Config.parseName(r));
                    Button row = Ui.pill(SetupActivity.this, m.label() + "   •   " + Uri.parse(m.base).getHost(),
                        PILL, PILLTX, 52, 15, false);
                    row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        Config.save(SetupActivity.this, m.base, m.name, m.id);
                        finish();
                    } });
                    found.addView(row);
                }
            } });
        } }, "mh-search").start();
    }

    private void listSaved() {
        saved.removeAllViews();
        for (final Config.Mirror m : Config.known(this)) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = new TextView(this);
            name.setText(m.label() + "\n" + m.base);
            name.setTextColor(PILLTX); name.setTextSize(15);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            Button forget = Ui.pill(this, "Forget", PILL, RED, 44, 14, false);
            forget.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 44)));
            forget.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Config.forget(SetupActivity.this, m);
                status.setText("Forgot " + m.label() + ".");
                listSaved();
            } });
            row.addView(forget);
            row.setPadding(0, Ui.dp(this, 10), 0, 0);
            saved.addView(row);
        }
        if (saved.getChildCount() == 0) {
            TextView none = Ui.sectionLabel(this, "None yet.");
            saved.addView(none);
        }
    }

    // A chosen zone pins the mirror to it; null follows this phone's zone again.
    private Button zoneRow(String text, final String zone) {
        Button bt = Ui.pill(this, text, PILL, PILLTX, 48, 14, false);
        bt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String base = Config.getBase(SetupActivity.this);
            TimeZoneSync.setManual(SetupActivity.this, base, zone != null);
            final String z = zone != null ? zone : TimeZoneSync.phoneZone();
            status.setText("Sending…");
            new Thread(new Runnable() { public void run() {
                final String r = TimeZoneSync.send(base, z);
                ui.post(new Runnable() { public void run() {
                    status.setText(r == null ? "Can't reach the mirror right now." : "Mirror time zone: " + r);
                } });
            } }, "mh-zone").start();
        } });
        return bt;
    }
}
