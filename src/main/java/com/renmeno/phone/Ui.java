package com.renmeno.phone;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/** Small shared UI helpers. */
final class Ui {
    private Ui() { }

    /**
     * Wrap a drawable as a ripple-backed background: a coloured overlay blooms from the touch point
     * when pressed, and the shape is the ripple's content.
     */
    static Drawable press(GradientDrawable shape) {
        int ripple = 0x55FFFFFF; // translucent white bloom
        return new RippleDrawable(ColorStateList.valueOf(ripple), shape, null);
    }

    static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    /** A full-width pill button hdp dp tall, its ends fully round. */
    static Button pill(Context c, String text, int bg, int fg, int hdp, float ts, boolean bold) {
        Button bt = new Button(c);
        bt.setText(text); bt.setTextColor(fg); bt.setTextSize(ts); bt.setAllCaps(false);
        if (bold) bt.setTypeface(bt.getTypeface(), Typeface.BOLD);
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg); g.setCornerRadius(dp(c, hdp / 2f));
        bt.setBackground(press(g));
        try { bt.setStateListAnimator(null); } catch (Exception ignore) {}
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(c, hdp));
        p.topMargin = dp(c, 10); bt.setLayoutParams(p);
        return bt;
    }

    static TextView sectionLabel(Context c, String t) {
        TextView tv = new TextView(c);
        tv.setText(t); tv.setTextColor(0xFF8B9AA8); tv.setTextSize(12);
        tv.setLetterSpacing(0.12f);
        tv.setPadding(dp(c, 4), dp(c, 22), 0, 0);
        return tv;
    }

    /** Adds the label and then a 0..100 bar to parent, and returns the bar. */
    static SeekBar labeledSlider(Context c, LinearLayout parent, String label) {
        TextView tv = new TextView(c);
        tv.setText(label); tv.setTextColor(0xFFE7EEF6); tv.setTextSize(15);
        tv.setPadding(0, dp(c, 16), 0, dp(c, 2));
        SeekBar bar = new SeekBar(c);
        bar.setMax(100);
        // Lemon slider so it matches the theme.
        try {
            bar.setProgressTintList(ColorStateList.valueOf(0xFFF5D634));
            bar.setThumbTintList(ColorStateList.valueOf(0xFFF5D634));
        } catch (Exception ignore) {}
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        parent.addView(tv); parent.addView(bar);
        return bar;
    }

    /** A text box on a dark rounded card. */
    static EditText box(Context c, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint); e.setHintTextColor(0xFF8B9AA8); e.setTextColor(0xFFE7EEF6); e.setTextSize(16);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF171D26); g.setCornerRadius(dp(c, 14));
        e.setBackground(g);
        e.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(c, 8); e.setLayoutParams(p);
        return e;
    }

    /**
     * Sets a's content to a scrolling column on the dark background, headed by a lemon title and
     * a muted status line, and returns the column; the status line is its second child.
     */
    static LinearLayout screen(Activity a, String title) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFF0E1116);
        col.setPadding(dp(a, 22), dp(a, 28), dp(a, 22), dp(a, 22));
        TextView t = new TextView(a);
        t.setText(title); t.setTextColor(0xFFF5D634); t.setTextSize(30);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        TextView status = new TextView(a);
        status.setTextColor(0xFF8B9AA8); status.setTextSize(13);
        status.setPadding(dp(a, 2), dp(a, 2), 0, dp(a, 8));
        col.addView(t);
        col.addView(status);
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(0xFF0E1116);
        sv.setFillViewport(true);
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));
        a.setContentView(sv);
        return col;
    }
}
