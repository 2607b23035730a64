/*
 * The teleprompter: a script typed here scrolls on the mirror whose base URL arrives in the
 * "base" extra, at the speed of the bar. Start and Stop send plain HTTP GETs on short-lived
 * threads and post the mirror's reply to the status line through ui.
 */
package com.renmeno.phone;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PrompterActivity extends Activity {
    private final Handler ui = new Handler();
    private TextView status;
    private String base;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        base = getIntent().getStringExtra("base");
        LinearLayout col = Ui.screen(this, "Teleprompter");
        status = (TextView) col.getChildAt(1);
        status.setText("Type your script, pick a speed and tap Start.");

        final EditText script = Ui.box(this, "Your script");
        script.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        script.setMinLines(6);
        script.setGravity(Gravity.TOP | Gravity.START);
        col.addView(script);
        final SeekBar speed = Ui.labeledSlider(this, col, "Scroll speed");
        speed.setProgress(50);

        Button start = Ui.pill(this, "▶   Start", 0xFFF5D634, 0xFF10161D, 56, 17, true);
        start.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String text = script.getText().toString();
            if (text.trim().isEmpty()) { status.setText("Type a script first."); return; }
            send("/prompter?speed=" + speed.getProgress() + "&text=" + Uri.encode(text));
        } });
        Button stop = Ui.pill(this, "■   Stop", 0xFF232B36, 0xFFE0556A, 56, 17, true);
        stop.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            send("/prompter?stop=1");
        } });
        col.addView(start);
        col.addView(stop);
    }

    private void send(final String path) {
        status.setText("Sending…");
        new Thread(new Runnable() { public void run() {
            final String r = MainActivity.httpGet(base + path, 2500);
            ui.post(new Runnable() { public void run() {
                status.setText(r == null ? "Can't reach the mirror right now." : r);
            } });
        } }, "mh-prompter").start();
    }
}
