package com.renmeno.phone;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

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
}
