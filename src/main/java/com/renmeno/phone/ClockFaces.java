/*
 * Draws one of 39 numbered clock designs onto an Android Canvas and answers questions about them:
 * which picker group each belongs to, whether it fills the whole glass, whether it moves, and its
 * display name. Each call to draw reads the time into per-frame fields, then rotates and scales
 * the canvas into a design space 110 units wide or 196 units tall. It applies drift or a centred
 * window, then dispatches to one design method. The design methods share one Paint, one Path and
 * those per-frame fields, so they are only valid after draw has set them. Helpers turn paths and
 * text into device-pixel drawing through pixelsPerUnit.
 */
package com.renmeno.phone;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Digital and analog clock designs, each identified by a fixed number.
 *
 * Some designs fill the whole glass ({@link #FULLS}); the rest sit in a
 * centred window. Some stay still ({@link #STILLS}); the rest animate.
 *
 * Designs are split into groups ({@link #GROUPS}) for the picker; the numbers
 * are global, so a design keeps its number whatever group it is shown in.
 */
final class ClockFaces {

    /**
     * Highest design number. draw ignores anything outside 1..COUNT, and NAMES holds COUNT + 1
     * entries because index 0 is the original clock.
     */
    static final int COUNT = 39;

    /**
     * Backgrounds, gradients and waves extend this far past every edge, so the drift translation
     * and the 0.95 shrink in draw never expose a bare edge of the glass.
     */
    private static final float MARGIN = 26f; // design units of bleed beyond the glass
    /**
     * One full turn in radians. Every dial angle in this class is measured clockwise from twelve
     * o'clock in these units.
     */
    private static final float TAU = (float) (Math.PI * 2f);

    /** Picker sections, in display order. */
    static final String[] GROUPS = {"Fills the whole glass", "Classic", "Futuristic", "Kids", "Ocean and nature"};

    /** Display name for each design, indexed by its number; 0 is the original clock. */
    static final String[] NAMES = {
        "Original clock", "Tower digits", "Sideways, reads up", "Sideways, reads down",
        "Edge to edge dial", "Time in words", "Three tall bars", "Sky through the day", "Binary dots",
        "Colour blocks", "Mirror first, tiny corner", "Thin minimal dial", "Roman numerals", "Bold white dial",
        "Flip cards", "Glow tubes", "Serif with date", "Neon grid", "Arc rings", "Falling digits", "Star rush",
        "Control deck", "Neon sign", "Scanner sweep", "Planet orbits", "Glitch", "Rainbow digits", "Happy sun",
        "Balloons", "Rocket launch", "Blinking owl", "Learn to tell time", "Robot face", "Bouncing balls",
        "Rolling waves", "Deep sea bubbles", "Tide rises each hour", "Sunset on the sea", "Northern lights", "Rain",
    };

    /**
     * Typefaces are resolved once and shared by every frame and every instance.
     */
    private static final Typeface SANS = Typeface.DEFAULT;
    private static final Typeface SERIF = Typeface.SERIF;
    private static final Typeface MONO = Typeface.MONOSPACE;
    /**
     * Resolved by family name through Typeface.create.
     */
    private static final Typeface LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /**
     * Indexed by h % 12, so index 0 is "twelve" and covers both midnight and noon.
     */
    private static final String[] HOUR_WORDS = {
        "twelve", "one", "two", "three", "four", "five", "six",
        "seven", "eight", "nine", "ten", "eleven",
    };
    /**
     * Index 0 is empty so ONES[m] and ONES[m % 10] line up with the number itself. Entries run to
     * nineteen because words() uses this table for every minute below 20.
     */
    private static final String[] ONES = {
        "", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
        "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen",
    };
    /**
     * Indexed by the tens digit of the minute. Entries 0 and 1 stay empty because minutes below 20
     * are spelled from ONES instead.
     */
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty"};
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, which draw stores in dayOfWeek.
     */
    private static final String[] DAY_NAMES = {
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday",
    };
    /**
     * Indexed directly by Calendar.MONTH, which is zero-based.
     */
    private static final String[] MONTH_NAMES = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    };
    /**
     * Index 0 is XII so that the index matches the dial position counted clockwise from the top,
     * as roman() iterates it.
     */
    private static final String[] ROMAN_NAMES = {"XII", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI"};

    /** Designs that fill the whole glass rather than sitting in a centred window. */
    private static final String FULLS =
        ",1,2,3,4,5,6,7,8,9,10,17,19,20,29,34,35,36,37,38,39,";

    /** Designs that stay still; every other design animates. */
    private static final String STILLS =
        ",1,2,3,5,7,9,10,12,14,15,16,31,";

    /** The group a design belongs to, by its number (the sections above). */
    static int groupOf(int face) {
        // Groups are contiguous number ranges that must stay in step with GROUPS. Zero and
        // negative numbers fall into group 0, and anything above 33 falls into group 4.
        if (face <= 10) return 0; // Fills the whole glass
        if (face <= 16) return 1; // Classic
        if (face <= 25) return 2; // Futuristic
        if (face <= 33) return 3; // Kids
        return 4;                 // Ocean and nature
    }

    /**
     * Exact-match lookup in FULLS. For example, face 7 searches for ",7," and finds it, while face
     * 11 searches for ",11," and does not, so 11 draws in a centred window.
     */
    static boolean full(int face) {
        return FULLS.indexOf("," + face + ",") >= 0;
    }

    /** Animate (waves etc.) vs stay still. */
    static boolean animated(int face) {
        // A design animates unless its delimited number appears in STILLS, so any number not
        // listed there, even out of range, reports as animated.
        return STILLS.indexOf("," + face + ",") < 0;
    }

    /** Friendly name for a design number; "Original clock" for anything out of range. */
    static String name(int face) {
        // NAMES has COUNT + 1 entries, so every face from 0 to COUNT indexes directly and anything
        // else falls back to entry 0.
        return (face < 0 || face > COUNT) ? NAMES[0] : NAMES[face];
    }

    /**
     * One Paint is reused by every helper, and each helper sets only the style, colour and width
     * it needs. Anything a design changes beyond that, such as cap, shadow, shader or xfermode,
     * must be restored before the next helper runs. draw also resets these at the start and in its
     * finally block.
     */
    private final Paint paint;
    /**
     * Scratch path in design units. Shapes are built here and then copied, scaled, into devPath by
     * drawPath, so the next shape may rewind it.
     */
    private final Path path = new Path();
    private final Path devPath = new Path();
    private final Matrix matrix = new Matrix();
    /**
     * Device pixels per design unit after all the scaling in draw, including the drift shrink or
     * the window fraction. drawPath and drawTextAt use it to draw at device resolution.
     */
    private float pixelsPerUnit = 1f;
    /**
     * Scratch rectangle reused by arcs, ovals and rounded boxes. Each use overwrites it.
     */
    private final RectF rect = new RectF();
    /**
     * One Calendar reused across frames. draw resets its time zone and time on every call.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Additive blend mode, used only by glitch() so that overlapping coloured copies of the digits
     * brighten each other.
     */
    private final PorterDuffXfermode addMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);

    // Per-frame state (set at the top of draw()).
    private float designW, designH, cx, cy;
    /**
     * h is 0..23 and hour12 is 1..12, while dayOfWeek is 0..6 and month is 0..11, matching the
     * name tables.
     */
    private int h, m, s, millis, hour12, dayOfWeek, dayOfMonth, month;
    private String hourMinute;
    /**
     * Tens and ones of hour12, then tens and ones of the minute. For example, 9:07 gives 0, 9, 0,
     * 7.
     */
    private final int[] digits = new int[4];
    private float elapsed;       // seconds into the current hour, for motion
    /**
     * Drift offsets in the range -1..1 that full-glass designs add to their text. They are zeroed
     * for windowed designs because the whole window already moves.
     */
    private float wobbleX, wobbleY;
    /**
     * When true, drawTextAt draws text at device-pixel size under an inverse scale instead of
     * scaling glyphs drawn at design size. draw sets it for any non-zero rotation, and sideways()
     * forces it on for its own rotation.
     */
    private boolean deviceText;
    /**
     * Radians clockwise from twelve, each recomputed per frame from the current time.
     */
    private float secondAngle, minuteAngle, hourAngle;

    ClockFaces() {
        // Anti-aliased paint with subpixel text positioning, shared by all drawing.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * Draw one design into the canvas.
     *
     * @param width    glass width in pixels
     * @param height   glass height in pixels
     * @param rotation degrees to rotate the design about the centre; 90 and 270
     *                 swap width and height. Non-zero also draws text at device size.
     * @param animate  play the gentle drift motion
     * @param preview  true when drawing the small picker swatch: drift freezes
     */
    void draw(Canvas canvas, int face, float width, float height, int rotation,
              boolean animate, boolean preview, long now) {
        // Nothing is drawn for design 0 or out-of-range numbers, nor for an empty or negative
        // glass.
        if (face < 1 || face > COUNT || width <= 0 || height <= 0) return;

        // The default zone is re-read every frame, so a change of device zone shows on the next
        // draw.
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(now);
        h = calendar.get(Calendar.HOUR_OF_DAY);
        m = calendar.get(Calendar.MINUTE);
        s = calendar.get(Calendar.SECOND);
        millis = calendar.get(Calendar.MILLISECOND);
        // Maps 0 to 12 and 13..23 to 1..11. For example, h = 0 gives 12 and h = 13 gives 1.
        hour12 = ((h % 12) == 0) ? 12 : (h % 12);
        // DAY_OF_WEEK counts Sunday as 1, so subtracting one indexes DAY_NAMES directly.
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);

        digits[0] = hour12 / 10;
        digits[1] = hour12 % 10;
        digits[2] = m / 10;
        digits[3] = m % 10;
        // The hour has no leading zero and the minute always has two digits, so 9:05 reads "9:05"
        // and 12:30 reads "12:30".
        hourMinute = hour12 + ":" + twoDigits(m);

        // Seconds since the epoch as a double. It keeps the slow drift sines smooth, where a float
        // of that size would lose sub-second precision.
        double t = now / 1000.0;
        // Seconds past the last whole hour of the epoch millisecond count, 0 up to 3600. For
        // example, now = 7,265,500 gives 65.5. Motion driven by elapsed restarts where this wraps.
        elapsed = ((now % 3_600_000L)) / 1000f;

        // The second hand includes milliseconds so it sweeps, the minute hand includes seconds,
        // and the hour hand includes minutes. At 3:30:00 the hour angle is (3 + 0.5) / 12 of a
        // turn, halfway between 3 and 4.
        secondAngle = ((s + millis / 1000f) / 60f) * TAU;
        minuteAngle = ((m + s / 60f) / 60f) * TAU;
        hourAngle = ((h % 12) + m / 60f) / 12f * TAU;

        // Paired with the restore in the finally block, so every transform below is undone even if
        // a design throws.
        canvas.save();

        deviceText = rotation != 0;
        float baseW = width, baseH;
        // Rotates about the glass centre. For 90 and 270 the design is laid out on the swapped
        // dimensions, then shifted so its own top-left sits at the origin of the rotated canvas.
        if (rotation != 0) {
            canvas.translate(width / 2f, height / 2f);
            canvas.rotate(rotation);
            if (rotation == 90 || rotation == 270) {
                baseW = height;
                baseH = width;
            } else {
                baseH = height;
            }
            canvas.translate(-baseW / 2f, -baseH / 2f);
        } else {
            baseH = height;
        }

        final float scale;
        // Portrait layouts fix the design width at 110 units, and landscape layouts fix the height
        // at 196 units. For example, 1080 x 1920 gives scale 9.818 and designH about 195.6, while
        // 1920 x 1080 gives scale about 5.51 and designW about 348.4.
        if (baseH >= baseW) {
            designW = 110f;
            scale = baseW / 110f;
            designH = baseH / scale;
        } else {
            designH = 196f;
            scale = baseH / 196f;
            designW = baseW / scale;
        }
        canvas.scale(scale, scale);

        cx = designW / 2f;
        cy = designH / 2f;

        // No drift in the picker preview or when animation is off.
        final boolean drift = animate && !preview;
        // Two slow sines with different periods and a phase offset, so the drift does not trace a
        // simple repeating line.
        wobbleX = drift ? (float) Math.sin(t / 61) : 0f;
        wobbleY = drift ? (float) Math.sin(t / 83 + 1.3) : 0f;

        if (full(face)) {
            // Full-glass designs drift by shifting a little and shrinking to 0.95 about the
            // centre. The MARGIN bleed keeps the background covering the glass while it moves.
            if (drift) {
                canvas.translate((float) Math.sin(t / 47) * designW * 0.006f,
                                 (float) Math.cos(t / 67) * designH * 0.02f);
                canvas.scale(0.95f, 0.95f, cx, cy);
                // Kept in step with the 0.95 shrink so paths and text still map one to one onto
                // device pixels.
                pixelsPerUnit = scale * 0.95f;
            } else {
                pixelsPerUnit = scale;
            }
        } else {
            // Windowed designs shrink to 0.9 in the picker, 0.66 while drifting and 0.8 when
            // still. The smaller drifting window leaves room to move.
            final float fraction = preview ? 0.9f : (drift ? 0.66f : 0.8f);
            final float free = Math.min(designH, 200f) * fraction;
            // The vertical shift uses the space left above and below the shrunk window. For
            // example, designH 196 at 0.66 gives free 129.36, so (196 - 129.36) / 2 * 0.94 is
            // about 31.3 units at full wobbleY.
            canvas.translate(wobbleX * designW * 0.02f, wobbleY * Math.max(0, (designH - free) / 2f) * 0.94f);
            canvas.scale(fraction, fraction, cx, cy);
            pixelsPerUnit = scale * fraction;
            // The window itself has already moved, so designs must not add their own drift on top.
            wobbleX = wobbleY = 0f;
        }

        // Clears anything a previous frame or design left on the shared paint, so every design
        // starts from the same state.
        paint.setShader(null);
        paint.setXfermode(null);
        paint.clearShadowLayer();
        paint.setAlpha(255);
        paint.setStrokeCap(Paint.Cap.ROUND);

        try {
            switch (face) {
                case 1: tower(canvas); break;
                case 2: sideways(canvas, -90f, 0xFFFFFFFF); break;
                case 3: sideways(canvas, 90f, 0xFFFAC775); break;
                case 4: edgeDial(canvas); break;
                case 5: words(canvas); break;
                case 6: bars(canvas); break;
                case 7: sky(canvas); break;
                case 8: binary(canvas); break;
                case 9: blocks(canvas); break;
                case 10: corner(canvas); break;
                case 11: thinDial(canvas); break;
                case 12: roman(canvas); break;
                case 13: boldDial(canvas); break;
                case 14: flip(canvas); break;
                case 15: tubes(canvas); break;
                case 16: serifDate(canvas); break;
                case 17: neonGrid(canvas); break;
                case 18: arcRings(canvas); break;
                case 19: fallingDigits(canvas); break;
                case 20: starRush(canvas); break;
                case 21: controlDeck(canvas); break;
                case 22: neonSign(canvas); break;
                case 23: scanner(canvas); break;
                case 24: orbits(canvas); break;
                case 25: glitch(canvas); break;
                case 26: rainbow(canvas); break;
                case 27: happySun(canvas); break;
                case 28: balloons(canvas); break;
                case 29: rocket(canvas); break;
                case 30: owl(canvas); break;
                case 31: learn(canvas); break;
                case 32: robot(canvas); break;
                case 33: bouncing(canvas); break;
                case 34: waves(canvas); break;
                case 35: deepSea(canvas); break;
                case 36: tide(canvas); break;
                case 37: sunset(canvas); break;
                case 38: aurora(canvas); break;
                case 39: rain(canvas); break;
                default: break;
            }
        } finally {
            // Shader, xfermode and shadow are cleared even when a design throws, so the next frame
            // does not inherit them.
            paint.setShader(null);
            paint.setXfermode(null);
            paint.clearShadowLayer();
            canvas.restore();
        }
    }

    // --- helpers ---------------------------------------------------------

    private static String twoDigits(int value) {
        // Zero-pads values 0..9. For example, 7 becomes "07" and 12 stays "12".
        return value < 10 ? ("0" + value) : String.valueOf(value);
    }

    /**
     * Float wrappers so design code can pass float or double angles without casting at every call.
     */
    private static float sin(double a) { return (float) Math.sin(a); }
    private static float cos(double a) { return (float) Math.cos(a); }

    /** Stable pseudo-random [0,1) from an index, so rain/stars don't flicker. */
    private static float random(int index) {
        // Takes the fractional part of a scaled sine of the index, giving the same value for the
        // same index on every frame and in every instance.
        double v = Math.sin(index * 12.9898) * 43758.5453;
        return (float) (v - Math.floor(v));
    }

    /** Replace the alpha of a colour, for fading stars/drops over time. */
    private static int withAlpha(int color, float alpha) {
        // Clamps to 0..255 before shifting. For example, alpha 0.5 gives 128 (0x80), and alpha 1.3
        // clamps to 255. The colour's own alpha byte is discarded, so callers may pass colours
        // written without one.
        final int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    private void fill(int color) {
        // Sets fill style and colour only. Width, cap and shader are left as they were.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    private void stroke(int color, float width) {
        // Sets the stroke style, colour and width, but leaves the cap alone. Designs that change
        // the cap restore ROUND themselves.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    private void centeredText(Canvas canvas, String text, float x, float y, float size, int color, Typeface face) {
        fill(color);
        paint.setTypeface(face);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so this moves the baseline down to centre the glyph box on y. For
        // example, ascent -40 and descent 10 put the baseline at y + 15.
        final float baseline = y - (paint.ascent() + paint.descent()) / 2f;
        drawTextAt(canvas, text, x, baseline);
    }

    /** Draw text at (dx, dy); when deviceText is set, it is drawn at device-pixel size under an inverse scale. */
    private void drawTextAt(Canvas canvas, String text, float dx, float dy) {
        // Without rotation the text is drawn straight into the design-scaled canvas.
        if (!deviceText) {
            canvas.drawText(text, dx, dy, paint);
            return;
        }
        // Text size and stroke width are saved so they can be put back after scaling up for device
        // pixels.
        final float sz = paint.getTextSize();
        final float sw = paint.getStrokeWidth();
        canvas.save();
        canvas.translate(dx, dy);
        // Undoing the design scale here and enlarging the text by the same factor renders glyphs
        // at their true device size, while the placement still comes from design coordinates.
        canvas.scale(1 / pixelsPerUnit, 1 / pixelsPerUnit);
        paint.setTextSize(sz * pixelsPerUnit);
        paint.setStrokeWidth(sw * pixelsPerUnit);
        canvas.drawText(text, 0, 0, paint);
        paint.setTextSize(sz);
        paint.setStrokeWidth(sw);
        canvas.restore();
    }

    private void outlinedText(Canvas canvas, String text, float x, float y, float size, int color, float strokeWidth, Typeface face) {
        // Stroke style makes drawText draw glyph outlines, used by the neon designs.
        stroke(color, strokeWidth);
        paint.setTypeface(face);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        final float baseline = y - (paint.ascent() + paint.descent()) / 2f;
        drawTextAt(canvas, text, x, baseline);
    }

    /**
     * Scales text down linearly so it fits, and never up. For example, text measuring 200 at size
     * 96 with maxWidth 150 returns 72. It leaves the paint's typeface and size changed, which the
     * following centeredText resets.
     */
    private float fitSize(String text, float maxWidth, float maxSize, Typeface face) {
        paint.setTypeface(face);
        paint.setTextSize(maxSize);
        final float w = paint.measureText(text);
        return w > maxWidth ? maxSize * maxWidth / w : maxSize;
    }

    private void drawHand(Canvas canvas, float cx, float cy, float angle, float length, float width, int color) {
        stroke(color, width);
        // Screen y grows downward, so the hand ends at cy - cos(angle) * length. Angle 0 then
        // points at twelve, and angle TAU / 4 points at three.
        canvas.drawLine(cx, cy, cx + sin(angle) * length, cy - cos(angle) * length, paint);
    }

    private void drawRing(Canvas canvas, float cx, float cy, float radius, float width, int color) {
        stroke(color, width);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Like the dial angles, start and sweep are radians clockwise from twelve.
     */
    private void drawArcRing(Canvas canvas, float cx, float cy, float radius, float width, int color,
                             float start, float sweep) {
        stroke(color, width);
        // Butt caps keep arc ends flush with the exact angle. The round cap is restored afterwards
        // because other helpers rely on it.
        paint.setStrokeCap(Paint.Cap.BUTT);
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Canvas arcs start at three o'clock, so subtracting 90 degrees moves the zero to twelve.
        canvas.drawArc(rect, (float) Math.toDegrees(start) - 90f, (float) Math.toDegrees(sweep), false, paint);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Draw `path` transformed into device pixels (stroke width and any shader scaled to match).
     *  Caller sets fill or stroke first. */
    private void drawPath(Canvas canvas) {
        // Shapes are scaled into device pixels and drawn under the inverse canvas scale, so the
        // geometry is rasterised at full resolution.
        matrix.setScale(pixelsPerUnit, pixelsPerUnit);
        path.transform(matrix, devPath);
        final float sw = paint.getStrokeWidth();
        final Shader sh = paint.getShader();
        // Gives any shader the same scale as the geometry, so a gradient defined in design units
        // still lines up. The local matrix stays set on that shader after the call.
        if (sh != null) sh.setLocalMatrix(matrix);
        canvas.save();
        canvas.scale(1f / pixelsPerUnit, 1f / pixelsPerUnit);
        // Stroke width is scaled to match the geometry and put back afterwards, so the caller's
        // width is unchanged.
        paint.setStrokeWidth(sw * pixelsPerUnit);
        canvas.drawPath(devPath, paint);
        paint.setStrokeWidth(sw);
        canvas.restore();
    }

    private void drawDot(Canvas canvas, float cx, float cy, float radius, int color) {
        fill(color);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    private void drawEllipse(Canvas canvas, float cx, float cy, float rx, float ry, int color) {
        fill(color);
        rect.set(cx - rx, cy - ry, cx + rx, cy + ry);
        canvas.drawOval(rect, paint);
    }

    private void drawBox(Canvas canvas, float x, float y, float w, float h, int color) {
        fill(color);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    private void roundBox(Canvas canvas, float x, float y, float w, float h, float r, int color) {
        fill(color);
        rect.set(x, y, x + w, y + h);
        canvas.drawRoundRect(rect, r, r, paint);
    }

    private void roundOutline(Canvas canvas, float x, float y, float w, float h, float r, int color, float sw) {
        stroke(color, sw);
        rect.set(x, y, x + w, y + h);
        canvas.drawRoundRect(rect, r, r, paint);
    }

    private void triangle(Canvas canvas, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        fill(color);
        // Rewinds the shared path, so any path a design was building is lost. Designs therefore
        // finish each path before calling this.
        path.rewind();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        drawPath(canvas);
    }

    /** Vertical gradient from y0 to y1, filled full width between y2 and y3. */
    private void gradientBand(Canvas canvas, float y0, float y1, float y2, float y3, int[] colors) {
        // The paint colour is set opaque so its alpha does not fade the shader, which supplies the
        // actual colours.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        // The gradient spans y0..y1 and CLAMP holds the end colours beyond that. The filled band
        // y2..y3 can therefore be taller, as sky() fills past both edges.
        paint.setShader(new LinearGradient(0, y0, 0, y1, colors, null, Shader.TileMode.CLAMP));
        // Spans the full width plus MARGIN on each side so drift cannot reveal the edges.
        canvas.drawRect(-MARGIN, y2, designW + MARGIN, y3, paint);
        paint.setShader(null);
    }

    private void background(Canvas canvas, int color) {
        // Covers the glass plus MARGIN on all sides.
        drawBox(canvas, -MARGIN, -MARGIN, designW + MARGIN * 2, designH + MARGIN * 2, color);
    }

    /** Analog face with hands + ticks. A tick or second colour of 0 omits that element. */
    private void drawDial(Canvas canvas, float cx, float cy, float radius, int tickColor,
                          int hourColor, int minuteColor, int secondColor,
                          float hourWidth, float minuteWidth) {
        // Twelve ticks between 86% and 97% of the radius. The four at 12, 3, 6 and 9 are twice as
        // wide.
        if (tickColor != 0) {
            for (int i = 0; i < 12; i++) {
                final float angle = (i / 12f) * TAU;
                stroke(tickColor, i % 3 == 0 ? 2f : 1f);
                canvas.drawLine(cx + sin(angle) * radius * 0.86f, cy - cos(angle) * radius * 0.86f,
                        cx + sin(angle) * radius * 0.97f, cy - cos(angle) * radius * 0.97f, paint);
            }
        }
        // Hands are 50% and 78% of the radius, and the optional second hand is 86% with width 1.
        drawHand(canvas, cx, cy, hourAngle, radius * 0.5f, hourWidth, hourColor);
        drawHand(canvas, cx, cy, minuteAngle, radius * 0.78f, minuteWidth, minuteColor);
        if (secondColor != 0) drawHand(canvas, cx, cy, secondAngle, radius * 0.86f, 1f, secondColor);
    }

    /**
     * The seed offsets the index so each design gets its own star field. Positions come from
     * random, so stars stay put from frame to frame.
     */
    private void drawStars(Canvas canvas, int count, int color, int seed) {
        for (int i = 0; i < count; i++) {
            drawDot(canvas, random(i + seed) * designW, random(i + seed + 99) * designH,
                    0.3f + random(i + seed + 7) * 0.9f, color);
        }
    }

    /**
     * Builds a filled sine strip from one edge past the other, then fills everything below it down
     * past the glass bottom in the same colour.
     */
    private void drawWave(Canvas canvas, float baseY, float amp, float wavelength, float phase, int color) {
        fill(color);
        // The strip's flat bottom lies one unit below the lowest crest, so the sine part and the
        // rectangle meet without a gap.
        final float bottom = baseY + amp + 1;
        path.rewind();
        path.moveTo(-MARGIN, bottom);
        for (float x = -MARGIN; x <= designW + MARGIN; x += 3f) {
            // Samples every 3 units. Phase shifts the crests sideways, and its sign sets the
            // direction of travel.
            path.lineTo(x, baseY + amp * sin(x / wavelength + phase));
        }
        path.lineTo(designW + MARGIN, bottom);
        path.close();
        drawPath(canvas);
        // Uses the colour still set by fill above. Starting half a unit inside the strip covers
        // the seam between the scaled path and this rectangle.
        canvas.drawRect(-MARGIN, bottom - 0.5f, designW + MARGIN, designH + MARGIN, paint);
    }

    // =====================================================================
    //  THE 39 DESIGNS  (flat shapes and type, some with gentle animation).
    // =====================================================================

    // ---- 1 Tower digits ----
    private void tower(Canvas canvas) {
        // The digit size is capped at 90 units, at 34% of the height and at 82% of the width. The
        // hours and minutes are placed 0.56 sizes above and below centre.
        final float size = Math.min(Math.min(90f, designH * 0.34f), designW * 0.82f);
        centeredText(canvas, twoDigits(hour12), cx, cy - size * 0.56f, size, 0xFFFFFFFF, SANS);
        centeredText(canvas, twoDigits(m), cx, cy + size * 0.56f, size, 0xFF99AAAA, LIGHT);
    }

    // ---- 2,3 Rotated ----
    private void sideways(Canvas canvas, float rotation, int color) {
        canvas.save();
        // The design is rotated a quarter turn about its centre so the time runs along the long
        // side of the glass.
        canvas.rotate(rotation, cx, cy);
        final boolean wasDeviceText = deviceText;
        // Device-size text is forced on under this extra rotation and restored afterwards, so the
        // caller's setting survives.
        deviceText = true;
        // The rotated text runs along the height, so it is fitted to 90% of designH. It is then
        // also capped by the width, which becomes the text height.
        final float sz = fitSize(hourMinute, designH * 0.9f, 96f, SANS);
        final float fitted = Math.min(sz, designW * 0.85f);
        centeredText(canvas, hourMinute, cx, cy, fitted, color, SANS);
        deviceText = wasDeviceText;
        canvas.restore();
    }

    // ---- 4 Edge dial (math-positioned around the glass) ----
    private float edgeRadius(float angle, float fraction) {
        // Returns the distance from the centre to a rectangle inset 8 units from the sides and 10
        // from the top and bottom, along the given angle. The max guards avoid division by zero.
        // For example, 110 x 196 gives halfW 47 and halfH 88. Three o'clock yields 47, twelve
        // yields 88, and 45 degrees yields min(66.5, 124.5) = 66.5.
        final float halfW = designW / 2 - 8, halfH = designH / 2 - 10;
        final float maxAtAngle = Math.min(halfW / Math.max(0.0001f, Math.abs(sin(angle))),
                halfH / Math.max(0.0001f, Math.abs(cos(angle))));
        return maxAtAngle * fraction;
    }

    private void edgeDial(Canvas canvas) {
        // The numbers sit on that inset rectangle rather than a circle, so they reach the corners
        // of the glass.
        for (int i = 1; i <= 12; i++) {
            final float angle = (i / 12f) * TAU;
            final float r = edgeRadius(angle, 1f);
            centeredText(canvas, String.valueOf(i), cx + sin(angle) * r, cy - cos(angle) * r,
                    12f, 0xFFAAAAAA, SANS);
        }
        // The hands use fractions of the same edge distance at their own angles, so their length
        // changes as they turn.
        drawHand(canvas, cx, cy, hourAngle, edgeRadius(hourAngle, 0.5f), 4f, 0xFFFFFFFF);
        drawHand(canvas, cx, cy, minuteAngle, edgeRadius(minuteAngle, 0.8f), 2.5f, 0xFFFFFFFF);
        drawHand(canvas, cx, cy, secondAngle, edgeRadius(secondAngle, 0.88f), 1f, 0xFFE24B4A);
        drawDot(canvas, cx, cy, 3f, 0xFFFFFFFF);
    }

    // ---- 5 Words ----
    private void words(Canvas canvas) {
        final String[] lines = new String[4];
        int count = 0;
        // The first line is always the hour word. The minute adds up to two more lines, so at most
        // three of the four slots are used.
        lines[count++] = HOUR_WORDS[h % 12];
        // Examples: 7:00 gives "o'clock", 7:05 gives "oh five", 7:15 gives "fifteen", 7:40 gives
        // "forty" alone, and 7:45 gives "forty five".
        if (m == 0) lines[count++] = "o'clock";
        else if (m < 10) { lines[count++] = "oh"; lines[count++] = ONES[m]; }
        else if (m < 20) lines[count++] = ONES[m];
        else {
            lines[count++] = TENS[m / 10];
            if (m % 10 != 0) lines[count++] = ONES[m % 10];
        }
        // Lines are spread evenly over the height. For example, three lines on 196 units fall at
        // 49, 98 and 147, and text is capped at 80% of the gap.
        final float lineGap = designH / (count + 1);
        final float maxW = designW - 12;
        for (int i = 0; i < count; i++) {
            final float sz = fitSize(lines[i], maxW, 44f, SANS);
            centeredText(canvas, lines[i], cx, lineGap * (i + 1),
                    Math.min(sz, lineGap * 0.8f), i == 0 ? 0xFFFFFFFF : 0xFF5DCAA5, SANS);
        }
    }

    // ---- 6 Bars ----
    private void bars(Canvas canvas) {
        // Three equal bars with 5-unit gutters, showing hour of 24, minute of 60 and seconds of 60
        // as fill fractions.
        final float barW = (designW - 20) / 3f;
        final float[] values = {h / 24f, m / 60f, (s + millis / 1000f) / 60f};
        final int[] colors = {0xFF7F77DD, 0xFF1D9E75, 0xFFD85A30};
        final float[] left = new float[3];
        final String[] labels = {twoDigits(h), twoDigits(m), twoDigits(s)};

        for (int i = 0; i < 3; i++) {
            left[i] = 5 + i * (barW + 5);
            // A floor of 20 units keeps the label readable near zero. For example, at h = 6 the
            // hour bar is 0.25 * (designH - 8) tall.
            final float height = Math.max(20f, values[i] * (designH - 8f));
            drawBox(canvas, left[i], 4f, barW, designH - 8f, 0xFF161616);
            drawBox(canvas, left[i], designH - 4f - height, barW, height, colors[i]);
            // The label rides 11 units below the top of its bar, so it moves with the fill.
            centeredText(canvas, labels[i], left[i] + barW / 2f, designH - 4f - height + 11f, 14f, 0xFFFFFFFF, SANS);
        }
    }

    // ---- 7 Sky ----
    private void sky(Canvas canvas) {
        final float hour = h + m / 60f;
        // Day runs 7:00 to 17:00, twilight covers 5:00 to 7:00 and 17:00 to 20:00, and everything
        // else is night with stars.
        final boolean day = hour >= 7 && hour < 17;
        final boolean twilight = (hour >= 17 && hour < 20) || (hour >= 5 && hour < 7);
        final int[] gradient = day ? new int[]{0xFF185FA5, 0xFF85B7EB, 0xFFE6F1FB}
            : twilight ? new int[]{0xFF3C3489, 0xFFD85A30, 0xFFFAC775}
                        : new int[]{0xFF05070F, 0xFF0C1E3F, 0xFF26215C};
        gradientBand(canvas, 0, designH, -MARGIN, designH + MARGIN, gradient);

        if (!day && !twilight) drawStars(canvas, 30, 0xFFFFFFFF, 3);

        // Sun runs 5:00..20:00; the moon runs 20:00..5:00.
        float t = (day || twilight) ? (hour - 5) / 15f : (hour + 4) % 24 / 9f;
        // t runs from 0 to 1 across the sky. The sun uses (hour - 5) / 15, so 5:00 gives 0 and
        // 20:00 gives 1. The moon uses (hour + 4) % 24 / 9, so 20:00 gives 0 and 23:00 gives
        // 0.333. x then moves linearly from 10 units in.
        final float sunX = MARGIN - 16 + t * (designW - 20);
        final float horizon = designH * 0.72f;
        // Height follows a half sine of t, so the body rises from the horizon, peaks at t = 0.5
        // and sets.
        final float sunY = horizon - sin(t * Math.PI) * (designH * 0.57f);
        drawDot(canvas, sunX, sunY, 11f, (!day && !twilight) ? 0xFFEEEEEE : 0xFFFAC775);

        centeredText(canvas, hourMinute, cx + wobbleX * 1.5f, designH * 0.84f + wobbleY * designH * 0.04f,
                34f, 0xFFFFFFFF, SANS);
    }

    // ---- 8 Binary (6 columns x 4 bits) ----
    private void binary(Canvas canvas) {
        // Each of the six decimal digits of a 24-hour time becomes one column.
        final int[] v = {h / 10, h % 10, m / 10, m % 10, s / 10, s % 10};
        final float colW = (designW - 16) / 6f;
        final float rowH = designH / 5f;
        for (int i = 0; i < 6; i++) {
            for (int bit = 0; bit < 4; bit++) {
                final float x = 8 + colW * (i + 0.5f);
                final float y = rowH * (bit + 1);
                // Rows run from the highest bit down, so 9 lights rows 1 and 4 (binary 1001).
                // Values never exceed 9, so four rows suffice.
                final boolean on = ((v[i] >> (3 - bit)) & 1) == 1;
                if (on) {
                    final int col = i < 2 ? 0xFF7F77DD : i < 4 ? 0xFF1D9E75 : 0xFFEF9F27;
                    drawDot(canvas, x, y, 6.5f, col);
                } else {
                    drawRing(canvas, x, y, 6f, 1f, 0xFF333333);
                }
            }
        }
    }

    // ---- 9 Blocks ----
    private void blocks(Canvas canvas) {
        // Four horizontal bands, one per digit of the 12-hour time.
        final int[] colors = {0xFFD85A30, 0xFFEF9F27, 0xFF1D9E75, 0xFF378ADD};
        final float bh = designH / 4f;
        for (int i = 0; i < 4; i++) {
            // The first band starts above the glass and the last reaches below it, so the colours
            // bleed past both edges.
            final float by = i == 0 ? -MARGIN : i * bh;
            final float bHeight = (i == 0 || i == 3) ? bh + MARGIN : bh;
            // The colour choice rotates by one every minute, so each band changes colour each
            // minute.
            drawBox(canvas, -MARGIN, by, designW + MARGIN * 2, bHeight, colors[(m + i) % 4]);
            centeredText(canvas, String.valueOf(digits[i]), cx, i * bh + bh / 2f, Math.min(56f, bh * 0.8f), 0xFF0B0B0B, SANS);
        }
    }

    // ---- 10 Corner clock ----
    private void corner(Canvas canvas) {
        // The corner moves every five minutes, cycling top-right, top-left, bottom-left,
        // bottom-right. For example, 10:07 gives 607 / 5 = 121, and 121 % 4 = 1, which is
        // top-left.
        final int quad = (h * 60 + m) / 5 % 4;
        final float tx = (quad == 0 || quad == 3) ? designW - MARGIN : MARGIN;
        final float ty = quad < 2 ? 15f : designH - 31f;
        centeredText(canvas, hourMinute, tx, ty, 15f, 0xFFFFFFFF, SANS);
        centeredText(canvas, DAY_NAMES[dayOfWeek].substring(0, 3) + " " + dayOfMonth, tx, ty + 16f, 9f, 0xFF888888, SANS);
    }

    // ---- 11 Thin dial ----
    private void thinDial(Canvas canvas) {
        drawRing(canvas, cx, cy, 47f, 1f, 0xFF666666);
        // Steps by 3, so only 12, 3, 6 and 9 get a dot.
        for (int i = 0; i < 12; i += 3) {
            final float angle = (i / 12f) * TAU;
            drawDot(canvas, cx + sin(angle) * 41f, cy - cos(angle) * 41f, 1.5f, 0xFFFFFFFF);
        }
        // A tick colour of 0 skips the dial's own ticks, leaving only the four dots.
        drawDial(canvas, cx, cy, 47f, 0, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFEF9F27, 2f, 1.2f);
    }

    // ---- 12 Roman classic ----
    private void roman(Canvas canvas) {
        // Numerals sit on a 37-unit circle between the double ring and the hands.
        drawRing(canvas, cx, cy, 50f, 1.5f, 0xFFFAC775);
        drawRing(canvas, cx, cy, 46f, 0.5f, 0xFFFAC775);
        for (int i = 0; i < 12; i++) {
            final float angle = (i / 12f) * TAU;
            centeredText(canvas, ROMAN_NAMES[i], cx + sin(angle) * 37f, cy - cos(angle) * 37f,
                    9f, 0xFFFAC775, SERIF);
        }
        // A second colour of 0 leaves this dial without a second hand.
        drawDial(canvas, cx, cy, 36f, 0, 0xFFFFFFFF, 0xFFFFFFFF, 0, 3f, 1.6f);
        drawDot(canvas, cx, cy, 2.5f, 0xFFFAC775);
    }

    // ---- 13 Bold graphic dial ----
    private void boldDial(Canvas canvas) {
        drawDot(canvas, cx, cy, 50f, 0xFFF1EEE6);
        for (int i = 0; i < 12; i++) {
            final float angle = (i / 12f) * TAU;
            if (i % 3 == 0) {
                centeredText(canvas, String.valueOf(i == 0 ? 12 : i), cx + sin(angle) * 39f, cy - cos(angle) * 39f, 12f, 0xFF222222, SANS);
            } else {
                drawDot(canvas, cx + sin(angle) * 42f, cy - cos(angle) * 42f, 1.8f, 0xFF222222);
            }
        }
        // Flat caps give the hands square ends, and ROUND is restored right after.
        paint.setStrokeCap(Paint.Cap.BUTT);
        drawHand(canvas, cx, cy, hourAngle, 24f, 5f, 0xFF222222);
        drawHand(canvas, cx, cy, minuteAngle, 37f, 3.5f, 0xFF222222);
        drawHand(canvas, cx, cy, secondAngle, 40f, 1.2f, 0xFF0F6E56);
        // A short counterweight drawn half a turn opposite the second hand.
        drawHand(canvas, cx, cy, secondAngle + (float) Math.PI, 10f, 2.4f, 0xFF0F6E56);
        paint.setStrokeCap(Paint.Cap.ROUND);
        drawDot(canvas, cx, cy, 2.5f, 0xFF0F6E56);
    }

    // ---- 14 Split-flap flip ----
    private void flip(Canvas canvas) {
        final String[] groups = {twoDigits(hour12), twoDigits(m)};
        for (int i = 0; i < 2; i++) {
            // Two cards of 92 units, one above and one below centre with an 8-unit gap between
            // them.
            final float y = i == 0 ? cy - 96f : cy + 4f;
            roundBox(canvas, cx - 43f, y, 86f, 92f, 8f, 0xFF1D1D1D);
            centeredText(canvas, groups[i], cx, y + 47f, 74f, 0xFFF1F1F1, SANS);
            // A dark line through the middle of each card imitates the split between its flaps.
            drawBox(canvas, cx - 43f, y + 45f, 86f, 2f, 0xFF000000);
        }
    }

    // ---- 15 Glow tubes ----
    private void tubes(Canvas canvas) {
        // Top-left corners of four tubes in a 2 x 2 grid, holding hour tens, hour ones, minute
        // tens and minute ones.
        final float[][] pos = {{cx - 47f, cy - 94f}, {cx + 3f, cy - 94f}, {cx - 47f, cy + 8f}, {cx + 3f, cy + 8f}};
        for (int i = 0; i < 4; i++) {
            roundOutline(canvas, pos[i][0], pos[i][1], 44f, 86f, 20f, 0xFF4A4A4A, 1f);
            // The glow is applied to the digit only and cleared before the next tube outline, so
            // outlines stay flat.
            paint.setShadowLayer(9f, 0, 0, 0xFFFF7A1A);
            centeredText(canvas, String.valueOf(digits[i]), pos[i][0] + 22f, pos[i][1] + 44f, 52f, 0xFFFFB060, SERIF);
            paint.clearShadowLayer();
        }
    }

    // ---- 16 Serif date poster ----
    private void serifDate(Canvas canvas) {
        // The serif time is fitted to 98 units, so "12:59" shrinks where "1:05" keeps size 44.
        final float sz = fitSize(hourMinute, 98f, 44f, SERIF);
        centeredText(canvas, hourMinute, cx, cy - 22f, sz, 0xFFFFFFFF, SERIF);
        drawBox(canvas, cx - 20f, cy + 3f, 40f, 0.7f, 0xFF666666);
        centeredText(canvas, DAY_NAMES[dayOfWeek], cx, cy + 19f, 12f, 0xFFCCCCCC, SERIF);
        centeredText(canvas, MONTH_NAMES[month] + " " + dayOfMonth, cx, cy + 36f, 11f, 0xFF888888, SERIF);
    }

    // ---- 17 Neon grid (perspective floor) ----
    private void neonGrid(Canvas canvas) {
        background(canvas, 0xFF00060D);
        final float horizon = designH * 0.64f;
        stroke(0xFF00E5FF, 0.7f);
        // Lines fan out from a vanishing point at the horizon centre to the bottom beyond the
        // glass.
        for (int i = -10; i <= 10; i++) {
            canvas.drawLine(cx, horizon, cx + i * 34f, designH + MARGIN, paint);
        }
        for (int i = 0; i < 8; i++) {
            // Each line's scroll position advances with time and wraps at 8. Squaring it bunches
            // lines near the horizon and spreads them near the viewer, and they brighten as they
            // approach.
            final float scroll = ((i + elapsed * 0.6f) % 8) / 8f;
            final float depth = scroll * scroll;
            final float y = horizon + depth * (designH + MARGIN - horizon);
            stroke(withAlpha(0xFF00E5FF, 0.25f + scroll * 0.75f), 0.7f);
            canvas.drawLine(-MARGIN, y, designW + MARGIN, y, paint);
        }
        // The sky region is repainted before the horizon line, time and arcs are drawn over it.
        drawBox(canvas, -MARGIN, -MARGIN, designW + MARGIN * 2, horizon + MARGIN, 0xFF00060D);
        drawBox(canvas, -MARGIN, horizon - 1f, designW + MARGIN * 2, 1f, 0xFF00E5FF);

        final float timeY = designH * 0.33f + wobbleY * designH * 0.1f;
        final float timeX = cx + wobbleX * 1.5f;
        paint.setShadowLayer(8, 0, 0, 0xFF00E5FF);
        outlinedText(canvas, hourMinute, timeX, timeY, 38f, 0xFF00E5FF, 1.2f, SANS);
        paint.clearShadowLayer();
        // Two arcs of 2.2 radians placed half a turn apart bracket the time.
        drawArcRing(canvas, timeX, timeY, 50f, 0.8f, 0xFFFF8A00, 0.47f, 2.2f);
        drawArcRing(canvas, timeX, timeY, 50f, 0.8f, 0xFFFF8A00, 3.61f, 2.2f);
    }

    // ---- 18 Concentric arc rings ----
    private void arcRings(Canvas canvas) {
        final float oy = cy - 14f;
        final float[] radii = {46f, 37f, 28f};
        final float[] fractions = {(s + millis / 1000f) / 60f, m / 60f, (h % 12) / 12f};
        final int[] colors = {0xFF00E5FF, 0xFF7F77DD, 0xFFED93B1};
        for (int i = 0; i < 3; i++) {
            drawRing(canvas, cx, oy, radii[i], 5f, 0xFF16181D);
            // A floor of 0.02 of a turn keeps a visible sliver when a fraction is zero, such as at
            // the top of the minute.
            drawArcRing(canvas, cx, oy, radii[i], 5f, colors[i], 0, Math.max(0.02f, fractions[i]) * TAU);
        }
        centeredText(canvas, hourMinute, cx, oy, 13f, 0xFFFFFFFF, MONO);
        centeredText(canvas, "sec " + twoDigits(s), cx, oy + 78f, 11f, 0xFF00E5FF, MONO);
        centeredText(canvas, DAY_NAMES[dayOfWeek].substring(0, 3).toLowerCase() + " " + twoDigits(dayOfMonth),
                cx, oy + 94f, 11f, 0xFF666677, MONO);
    }

    // ---- 19 Falling digits ----
    private void fallingDigits(Canvas canvas) {
        // One column every 10 units. For example, a width of 110 gives 12 columns at x = 5, 15,
        // ..., 115.
        final int cols = (int) (designW / 10) + 1;
        for (int i = 0; i < cols; i++) {
            final float speed = 30f + random(i) * 50f;
            // Each column falls at its own speed and start offset and wraps after the height plus
            // 60. That lets its trail clear the bottom before it reappears.
            final float y = ((elapsed * speed) + random(i + 9) * 300f) % (designH + 60);
            for (int t = 0; t < 12; t++) {
                // The trail of 12 glyphs changes its digits about three times a second. The head
                // is brightest and each glyph higher up fades.
                final int bit = random(i * 31 + t + (int) (elapsed * 3 + t)) < 0.5f ? 0 : 1;
                final float alpha = (1 - t / 12f) * (t == 0 ? 1f : 0.75f);
                centeredText(canvas, bit == 0 ? "0" : "1", 5 + i * 10f, y - t * 11f, 10f,
                        withAlpha(0x2EE6FF, alpha), MONO);
            }
        }
        // The dark band behind the time follows the drift, so the time stays readable over the
        // falling digits.
        final float barY = cy + wobbleY * designH * 0.25f;
        drawBox(canvas, -MARGIN, barY - 24f, designW + MARGIN * 2, 48f, 0xCC000000);
        centeredText(canvas, hourMinute, cx, barY, 36f, 0xFFC8F6FF, MONO);
    }

    // ---- 20 Star rush ----
    private void starRush(Canvas canvas) {
        final float sx = cx + wobbleX * 2f;
        final float sy = cy + wobbleY * designH * 0.12f;
        final float reach = Math.max(designW, designH) * 0.65f;
        for (int i = 0; i < 46; i++) {
            final float angle = random(i) * TAU;
            // Progress 0..1 for each streak, which repeats about every 2.2 seconds. The radius
            // grows with its square, so streaks accelerate outward while gaining length, opacity
            // and width.
            final float p = ((elapsed * 0.45f) + random(i + 50)) % 1f;
            final float p2 = p * p;
            final float r = 8 + p2 * reach;
            stroke(withAlpha(0xCFE3FF, p), 0.4f + p * 1.4f);
            canvas.drawLine(sx + cos(angle) * r, sy + sin(angle) * r,
                    sx + cos(angle) * (r + p * 18), sy + sin(angle) * (r + p * 18), paint);
        }
        centeredText(canvas, hourMinute, sx, sy, 32f, 0xFFFFFFFF, SANS);
    }

    // ---- 21 Control deck ----
    private void controlDeck(Canvas canvas) {
        final float left = cx - 50f, right = cx + 50f, top = cy - 92f, bottom = cy + 92f;
        stroke(0xFF2EE6FF, 1.2f);
        // Square caps make the eight corner strokes meet cleanly at each bracket corner.
        paint.setStrokeCap(Paint.Cap.SQUARE);
        canvas.drawLine(left, top + 16f, left, top, paint);
        canvas.drawLine(left, top, left + 30f, top, paint);
        canvas.drawLine(right, top + 16f, right, top, paint);
        canvas.drawLine(right, top, right - 30f, top, paint);
        canvas.drawLine(left, bottom - 16f, left, bottom, paint);
        canvas.drawLine(left, bottom, left + 30f, bottom, paint);
        canvas.drawLine(right, bottom - 16f, right, bottom, paint);
        canvas.drawLine(right, bottom, right - 30f, bottom, paint);
        paint.setStrokeCap(Paint.Cap.ROUND);

        centeredText(canvas, DAY_NAMES[dayOfWeek].toUpperCase(), cx, top + 14f, 9f, 0xFF2EE6FF, MONO);

        for (int i = 0; i < 14; i++) {
            // Each meter level swings between 0.3 and 1 with its own phase. The right-hand bars
            // shrink as the left-hand ones grow.
            final float v = 0.3f + Math.abs(sin(elapsed * 1.3f + i * 0.7f)) * 0.7f;
            final float y = top + 30f + i * 9f;
            drawBox(canvas, left + 7f, y, 10 * v, 4f, i % 4 == 0 ? 0xFFFFB347 : 0xFF1B3A44);
            drawBox(canvas, right - 7f - 10 * (1 - v * 0.6f), y, 10 * (1 - v * 0.6f), 4f, i % 5 == 0 ? 0xFF2EE6FF : 0xFF1B3A44);
        }
        centeredText(canvas, twoDigits(hour12), cx, cy - 26f, 46f, 0xFFFFB347, MONO);
        centeredText(canvas, twoDigits(m), cx, cy + 24f, 46f, 0xFF2EE6FF, MONO);
        drawBox(canvas, cx - 30f, cy + 58f, 60f, 1.5f, 0xFF1B3A44);
        // Seconds progress bar that fills 60 units over each minute.
        drawBox(canvas, cx - 30f, cy + 58f, 60f * (s + millis / 1000f) / 60f, 1.5f, 0xFFFFB347);
        centeredText(canvas, "SEC " + twoDigits(s), cx, cy + 72f, 9f, 0xFF7FA7B3, MONO);
    }

    // ---- 22 Neon sign (double-tube outline) ----
    private void neonSign(Canvas canvas) {
        // The wide faint outline under the thin bright one reads as a tube glow.
        roundOutline(canvas, cx - 47f, cy - 96f, 94f, 192f, 14f, withAlpha(0xFFFF5FAE, 0.25f), 5f);
        roundOutline(canvas, cx - 47f, cy - 96f, 94f, 192f, 14f, 0xFFFF5FAE, 1.6f);
        // The shadow colour changes between the hour and minute, and is cleared once both are
        // drawn.
        paint.setShadowLayer(10, 0, 0, 0xFFFF3D9A);
        outlinedText(canvas, twoDigits(hour12), cx, cy - 36f, 62f, 0xFFFF5FAE, 1.6f, SANS);
        paint.setShadowLayer(10, 0, 0, 0xFF2EE6FF);
        outlinedText(canvas, twoDigits(m), cx, cy + 38f, 62f, 0xFF7DF0FF, 1.6f, SANS);
        paint.clearShadowLayer();
    }

    // ---- 23 Radar scanner ----
    private void scanner(Canvas canvas) {
        final float oy = cy - 24f;
        for (int i = 1; i <= 3; i++) drawRing(canvas, cx, oy, 16f * i, 0.6f, 0xFF1A6B36);
        stroke(0xFF1A6B36, 0.6f);
        canvas.drawLine(cx - 48f, oy, cx + 48f, oy, paint);
        canvas.drawLine(cx, oy - 48f, cx, oy + 48f, paint);
        // 24 fading lines trail behind the sweep, 0.035 radians apart. The sweep follows the
        // second angle, so it turns once a minute.
        for (int i = 0; i < 24; i++) {
            final float angle = secondAngle - i * 0.035f;
            stroke(withAlpha(0xFF39FF7A, 0.5f * (1 - i / 24f)), 2f);
            canvas.drawLine(cx, oy, cx + sin(angle) * 48f, oy - cos(angle) * 48f, paint);
        }
        drawDot(canvas, cx + 19f, oy - 18f, 2f, 0xFF39FF7A);
        drawDot(canvas, cx - 17f, oy + 20f, 2f, 0xFF39FF7A);
        centeredText(canvas, hourMinute, cx, cy + 66f, 30f, 0xFF39FF7A, MONO);
    }

    // ---- 24 Orbits ----
    private void orbits(Canvas canvas) {
        final float oy = cy - 14f;
        // Background stars come from fixed random indices, so they do not move.
        for (int i = 0; i < 24; i++) {
            drawDot(canvas, cx - 55f + random(i + 11) * 110f, cy - 100f + random(i + 110) * 200f,
                    0.3f + random(i + 18) * 0.9f, 0xFF555555);
        }
        drawDot(canvas, cx, oy, 6f, 0xFFFAC775);
        final float[] radii = {18f, 32f, 46f};
        // Each planet's ring radius pairs it with the hour, minute or second angle.
        final float[] angles = {hourAngle, minuteAngle, secondAngle};
        final float[] planetSize = {3.5f, 4.5f, 2.5f};
        final int[] colors = {0xFFED93B1, 0xFF85B7EB, 0xFF5DCAA5};
        for (int i = 0; i < 3; i++) {
            drawRing(canvas, cx, oy, radii[i], 0.5f, 0xFF333333);
            drawDot(canvas, cx + sin(angles[i]) * radii[i], oy - cos(angles[i]) * radii[i], planetSize[i], colors[i]);
        }
        centeredText(canvas, hourMinute, cx, cy + 74f, 24f, 0xFFFFFFFF, LIGHT);
    }

    // ---- 25 Glitch ----
    private void glitch(Canvas canvas) {
        // The larger offset is used for one quarter-second step out of every nine, so 0.25 s in
        // each 2.25 s.
        final boolean hit = ((int) (elapsed * 4)) % 9 == 0;
        final float off = hit ? 3 : 1;
        final int[] colors = {0xFFFF0040, 0xFF00E5FF, 0xFFE8E8E8};
        final float[] offs = {-off, off, 0};
        // Additive blending makes the overlapping red, cyan and grey copies brighten where they
        // coincide. It is switched off before the scanlines.
        paint.setXfermode(addMode);
        for (int i = 0; i < 3; i++) {
            centeredText(canvas, twoDigits(hour12), cx + offs[i], cy - 38f + (i == 1 ? 1 : 0), 66f, colors[i], MONO);
            centeredText(canvas, twoDigits(m), cx - offs[i], cy + 38f, 66f, colors[i], MONO);
        }
        paint.setXfermode(null);
        // Dark lines every 4 units across the digit area give a scanline look.
        for (float y = cy - 80f; y < cy + 80f; y += 4f) drawBox(canvas, cx - 55f, y, 110f, 1f, 0x59000000);
    }

    // ---- 26 Rainbow digits ----
    private void rainbow(Canvas canvas) {
        final int[] colors = {0xFFE24B4A, 0xFFEF9F27, 0xFF97C459, 0xFF378ADD};
        final float[][] origin = {
            {cx - 25f, cy - 48f}, {cx + 25f, cy - 48f}, {cx - 25f, cy + 48f}, {cx + 25f, cy + 48f},
        };
        for (int i = 0; i < 4; i++) {
            // Each digit bobs up to 3 units on its own phase.
            final float dropY = sin(elapsed * 2 + i) * 3;
            centeredText(canvas, String.valueOf(digits[i]), origin[i][0], origin[i][1] + dropY, 78f, colors[i], SANS);
        }
        for (int i = 0; i < 10; i++) {
            drawDot(canvas, cx - 55f + random(i + 40) * 110f, cy - 100f + random(i + 139) * 200f,
                    0.6f + random(i + 47) * 0.9f, 0xFFFAC775);
        }
    }

    // ---- 27 Happy sun ----
    private void happySun(Canvas canvas) {
        for (int i = 0; i < 12; i++) {
            // Twelve ray triangles slowly turn with elapsed, and each tip is 0.13 radians wide at
            // its base.
            final float angle = (i / 12f) * TAU + elapsed * 0.05f;
            final float halfWidth = 0.13f;
            triangle(canvas,
                    cx + sin(angle) * 54f, cy - cos(angle) * 54f,
                    cx + sin(angle - halfWidth) * 42f, cy - cos(angle - halfWidth) * 42f,
                    cx + sin(angle + halfWidth) * 42f, cy - cos(angle + halfWidth) * 42f,
                    0xFFFF8A3D);
        }
        drawDot(canvas, cx, cy, 43f, 0xFFFFB627);
        for (int i = 0; i < 4; i++) {
            // Only 12, 3, 6 and 9 are labelled.
            final float angle = (new int[]{12, 3, 6, 9}[i] / 12f) * TAU;
            centeredText(canvas, String.valueOf(new int[]{12, 3, 6, 9}[i]),
                    cx + sin(angle) * 35f, cy - cos(angle) * 35f, 9f, 0xFF5A3200, SANS);
        }
        drawDot(canvas, cx - 22f, cy + 6f, 5f, 0x66FF5A5A);
        drawDot(canvas, cx + 22f, cy + 6f, 5f, 0x66FF5A5A);
        stroke(0xFF5A3200, 2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Two upward eye arcs and a downward smile arc, with the round cap set just above.
        rect.set(cx - 19f, cy - 17f, cx - 9f, cy - 7f);
        canvas.drawArc(rect, 200f, 140f, false, paint);
        rect.set(cx + 9f, cy - 17f, cx + 19f, cy - 7f);
        canvas.drawArc(rect, 200f, 140f, false, paint);
        rect.set(cx - 13f, cy - 2f, cx + 13f, cy + 22f);
        canvas.drawArc(rect, 25f, 130f, false, paint);
        // The hands are drawn over the face. Tick and second colours are 0, so the dial has
        // neither.
        drawDial(canvas, cx, cy, 38f, 0, 0xFFC0392B, 0xFF185FA5, 0, 4f, 3f);
        drawDot(canvas, cx, cy, 3f, 0xFF5A3200);
    }

    // ---- 28 Balloons ----
    private void balloons(Canvas canvas) {
        final int[] colors = {0xFFE24B4A, 0xFF378ADD, 0xFFEF9F27, 0xFF1D9E75};
        final float[][] origin = {
            {cx - 25f, cy - 72f}, {cx + 25f, cy - 48f}, {cx - 23f, cy + 26f}, {cx + 25f, cy + 52f},
        };
        for (int i = 0; i < 4; i++) {
            final float bx = origin[i][0];
            // Each balloon bobs 5 units on its own phase.
            final float by = origin[i][1] + sin(elapsed * 1.4f + i * 1.7f) * 5f;
            stroke(0xFF777777, 0.7f);
            path.rewind();
            // The string starts at the balloon's bottom edge (vertical radius 27) and is drawn
            // before the balloon.
            path.moveTo(bx, by + 27f);
            path.quadTo(bx + 6, by + 40, bx - 2, by + 54);
            drawPath(canvas);
            drawEllipse(canvas, bx, by, 22f, 27f, colors[i]);
            centeredText(canvas, String.valueOf(digits[i]), bx, by + 1f, 32f, 0xFFFFFFFF, SANS);
        }
    }

    // ---- 29 Rocket ----
    private void rocket(Canvas canvas) {
        for (int i = 0; i < 30; i++) {
            // Background stars fall at individual speeds and wrap at the glass height.
            final float dy = (elapsed * 40.0f * (0.4f + random(i + 5)) + random(i + 30) * designH) % designH;
            drawDot(canvas, random(i) * designW, dy, 0.4f + random(i + 3), 0xFFFFFFFF);
        }
        final float x = cx + wobbleX * 3f;
        final float by = designH * 0.3f + sin(elapsed * 2) * 5f;
        // The flame tip flickers quickly, and the colour choice alternates every tenth of a
        // second.
        triangle(canvas, x - 10f, by + 42f, x, by + 68f + sin(elapsed * 20) * 5f, x + 10f, by + 42f,
                ((int) (elapsed * 10)) % 2 == 0 ? 0xFFEF9F27 : 0xFFFAC775);
        fill(0xFFE24B4A);
        path.rewind();
        path.moveTo(x - 17f, by + 44f);
        path.lineTo(x - 13f, by + 18f);
        path.lineTo(x + 13f, by + 18f);
        path.lineTo(x + 17f, by + 44f);
        path.close();
        drawPath(canvas);
        // The draw order layers the fins, then the body over them, then the nose and window.
        roundBox(canvas, x - 14f, by - 26f, 28f, 68f, 12f, 0xFFF1F1F1);
        fill(0xFFE24B4A);
        path.rewind();
        path.moveTo(x - 14f, by - 14f);
        path.quadTo(x, by - 52f, x + 14f, by - 14f);
        path.close();
        drawPath(canvas);
        drawDot(canvas, x, by + 2f, 7f, 0xFF378ADD);
        centeredText(canvas, hourMinute, cx - wobbleX * 1.5f, designH * 0.89f + wobbleY * designH * 0.02f, 34f, 0xFFFAC775, SANS);
    }

    // ---- 30 Blinking owl ----
    private void owl(Canvas canvas) {
        // The wings are rotated in separate save/restore blocks, each about its own shoulder, so
        // they flap in opposite directions.
        final float flap = sin(elapsed * 1.5f) * 4f;
        canvas.save();
        canvas.rotate(-8f - flap, cx - 36f, cy - 4f);
        drawEllipse(canvas, cx - 40f, cy + 22f, 11f, 36f, 0xFF6B5038);
        canvas.restore();
        canvas.save();
        canvas.rotate(8f + flap, cx + 36f, cy - 4f);
        drawEllipse(canvas, cx + 40f, cy + 22f, 11f, 36f, 0xFF6B5038);
        canvas.restore();
        drawEllipse(canvas, cx, cy + 22f, 38f, 54f, 0xFF8B6B4A);
        triangle(canvas, cx - 28f, cy - 62f, cx - 24f, cy - 92f, cx - 6f, cy - 74f, 0xFF8B6B4A);
        triangle(canvas, cx + 28f, cy - 62f, cx + 24f, cy - 92f, cx + 6f, cy - 74f, 0xFF8B6B4A);
        drawDot(canvas, cx, cy - 56f, 30f, 0xFF8B6B4A);

        // The eyes close for 0.18 seconds out of every 4.
        final boolean blink = (elapsed % 4f) < 0.18f;
        for (int side : new int[]{-1, 1}) {
            final float ex = cx + side * 13f, ey = cy - 60f;
            drawDot(canvas, ex, ey, 11f, 0xFFF4EBDD);
            if (blink) {
                drawDot(canvas, ex, ey, 11f, 0xFF6B5038);
                stroke(0xFF2A1D10, 1.4f);
                canvas.drawLine(ex - 7, ey + 1, ex + 7, ey + 1, paint);
            } else {
                drawDot(canvas, ex, ey, 5f, 0xFF2A1D10);
                drawDot(canvas, ex + 1.5f, ey - 1.5f, 1.4f, 0xFFFFFFFF);
            }
        }
        triangle(canvas, cx - 4f, cy - 50f, cx + 4f, cy - 50f, cx, cy - 42f, 0xFFEF9F27);
        // A dark disc is drawn before the dial on the owl's belly, so the ticks and hands show
        // against it.
        drawDot(canvas, cx, cy + 24f, 31f, 0xFF1A130C);
        drawDial(canvas, cx, cy + 24f, 30f, 0xFF8A7A66, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFEF9F27, 3f, 2f);
        drawEllipse(canvas, cx - 12f, cy + 78f, 8f, 4f, 0xFFEF9F27);
        drawEllipse(canvas, cx + 12f, cy + 78f, 8f, 4f, 0xFFEF9F27);
    }

    // ---- 31 Learn to tell time ----
    private void learn(Canvas canvas) {
        // The dial sits 30 units above centre to leave room for the labelled hour and minute
        // readouts below.
        final float oy = cy - 30f;
        drawRing(canvas, cx, oy, 50f, 2f, 0xFFFFFFFF);
        for (int i = 1; i <= 12; i++) {
            final float angle = (i / 12f) * TAU;
            centeredText(canvas, String.valueOf(i), cx + sin(angle) * 40f, oy - cos(angle) * 40f, 11f, 0xFFFFFFFF, SANS);
        }
        drawHand(canvas, cx, oy, hourAngle, 22f, 5f, 0xFFE24B4A);
        drawHand(canvas, cx, oy, minuteAngle, 33f, 3f, 0xFF378ADD);
        drawDot(canvas, cx, oy, 3f, 0xFFFFFFFF);
        centeredText(canvas, "hour", cx - 25f, cy + 52f, 10f, 0xFFE24B4A, SANS);
        centeredText(canvas, twoDigits(hour12), cx - 25f, cy + 76f, 30f, 0xFFE24B4A, SANS);
        centeredText(canvas, "minute", cx + 25f, cy + 52f, 10f, 0xFF378ADD, SANS);
        centeredText(canvas, twoDigits(m), cx + 25f, cy + 76f, 30f, 0xFF378ADD, SANS);
    }

    // ---- 32 Robot ----
    private void robot(Canvas canvas) {
        stroke(0xFF85B7EB, 2f);
        canvas.drawLine(cx, cy - 76f, cx, cy - 94f, paint);
        // The antenna light alternates each second between odd and even.
        drawDot(canvas, cx, cy - 98f, 5f, s % 2 == 1 ? 0xFFE24B4A : 0xFF501313);
        roundBox(canvas, cx - 47f, cy - 74f, 94f, 150f, 14f, 0xFF2B3440);
        roundOutline(canvas, cx - 47f, cy - 74f, 94f, 150f, 14f, 0xFF85B7EB, 2f);
        final String[] groups = {twoDigits(hour12), twoDigits(m)};
        for (int i = 0; i < 2; i++) {
            final float y = cy - 52f + i * 52f;
            roundBox(canvas, cx - 37f, y - 22f, 74f, 44f, 8f, 0xFF061018);
            centeredText(canvas, groups[i], cx, y + 1f, 38f, 0xFF5DCAA5, MONO);
        }
        for (int i = 0; i < 10; i++) {
            // Ten segments for the minute's seconds, lit up to s / 6. For example, s = 0 lights
            // one, s = 30 lights six and s = 59 lights all ten.
            drawBox(canvas, cx - 35f + i * 7.2f, cy + 42f, 5f, 14f, i <= s / 6 ? 0xFFFAC775 : 0xFF444444);
        }
    }

    // ---- 33 Bouncing balls ----
    private void bouncing(Canvas canvas) {
        final int[] colors = {0xFFD4537E, 0xFF7F77DD, 0xFFEF9F27, 0xFF1D9E75};
        for (int i = 0; i < 4; i++) {
            // Hours bounce on the upper floor line and minutes on the lower, in a 2 x 2 layout.
            final float x = cx + (i % 2 == 0 ? -26f : 26f);
            final float base = i < 2 ? cy - 4f : cy + 98f;
            // abs(sin) gives each ball a bounce that lifts up to 46 units and touches down at 24
            // units above its floor.
            final float y = base - 24f - Math.abs(sin(elapsed * 2.2f + i * 0.9f)) * 46f;
            drawDot(canvas, x, y, 23f, colors[i]);
            centeredText(canvas, String.valueOf(digits[i]), x, y + 1f, 30f, 0xFFFFFFFF, SANS);
        }
        drawBox(canvas, cx - 49f, cy - 3f, 98f, 1f, 0xFF333333);
        drawBox(canvas, cx - 49f, cy + 99f, 98f, 1f, 0xFF333333);
    }

    // ---- 34 Rolling waves ----
    private void waves(Canvas canvas) {
        final float timeY = designH * 0.33f + wobbleY * designH * 0.1f;
        final float timeX = cx + wobbleX * 1.5f;
        centeredText(canvas, hourMinute, timeX, timeY, 36f, 0xFFE6F1FB, LIGHT);
        centeredText(canvas, DAY_NAMES[dayOfWeek], timeX, timeY + 30f, 11f, 0xFF85B7EB, SANS);
        // The wave layers are drawn from back to front, each lower and on its own phase. Later
        // layers cover the fills of earlier ones.
        drawWave(canvas, designH * 0.64f, 7f, 16f, elapsed * 0.9f, 0xFF0C447C);
        drawWave(canvas, designH * 0.71f, 8f, 20f, -elapsed * 0.7f + 2, 0xFF185FA5);
        drawWave(canvas, designH * 0.78f, 6f, 14f, elapsed * 1.2f + 4, 0xFF378ADD);
        drawWave(canvas, designH * 0.86f, 5f, 18f, -elapsed + 1, 0xFF85B7EB);
    }

    // ---- 35 Deep sea ----
    private void deepSea(Canvas canvas) {
        gradientBand(canvas, 0, designH, -MARGIN, designH + MARGIN, new int[]{0xFF0C447C, 0xFF042C53, 0xFF010812});
        for (int i = 0; i < 16; i++) {
            final float rise = 12f + random(i) * 24f;
            // Bubbles rise at their own speeds from the bottom, wrap after the height plus 20 and
            // sway 3 units sideways.
            final float y = designH - ((elapsed * rise) + random(i + 20) * designH) % (designH + 20);
            final float x = random(i + 40) * designW + sin(elapsed + i) * 3f;
            drawRing(canvas, x, y, 1.5f + random(i + 60) * 3.5f, 0.7f, 0xB3B4E1FF);
        }
        // The fish swims from 20 units left of the glass to 20 past the right, then restarts. A
        // width of 110 takes about 10.7 seconds.
        final float bx = ((elapsed * 14f) % (designW + 40)) - 20;
        final float by = designH * 0.73f;
        drawEllipse(canvas, bx, by, 11f, 6f, 0xFFEF9F27);
        triangle(canvas, bx - 9f, by, bx - 18f, by - 7f, bx - 18f, by + 7f, 0xFFEF9F27);
        drawDot(canvas, bx + 5f, by - 2f, 1.2f, 0xFF000000);
        centeredText(canvas, hourMinute, cx + wobbleX * 1.5f, designH * 0.38f + wobbleY * designH * 0.1f, 34f, 0xFF9FE1CB, LIGHT);
    }

    // ---- 36 Tide ----
    private void tide(Canvas canvas) {
        final float minutes = m + s / 60f;
        // The water rises from 10 units above the bottom at the top of the hour toward 20 units
        // from the top. For example, a height of 196 at 30 minutes puts the level at 186 - 0.5 *
        // 166 = 103.
        final float level = designH - 10f - (minutes / 60f) * (designH - 30f);
        drawWave(canvas, level, 4f, 15f, elapsed, 0xFF185FA5);
        drawWave(canvas, level + 7f, 4f, 19f, -elapsed * 0.8f + 2, 0xFF0C447C);
        final float timeY = cy + wobbleY * designH * 0.12f;
        final float timeX = cx + wobbleX * 1.5f;
        centeredText(canvas, hourMinute, timeX, timeY, 34f, 0xFFFFFFFF, SANS);
        // Counts down whole minutes to the next hour, so it reads 60 at exactly :00.
        centeredText(canvas, (60 - m) + " min to high tide", timeX, timeY + 26f, 9f, 0xFFB5D4F4, SANS);
    }

    // ---- 37 Sunset ----
    private void sunset(Canvas canvas) {
        final float horizon = designH * 0.57f;
        // The gradient and its band both end at the horizon, and the sea below is a flat box drawn
        // after the sun.
        gradientBand(canvas, 0, horizon, -MARGIN, horizon, new int[]{0xFF26215C, 0xFF993556, 0xFFD85A30, 0xFFFAC775});
        drawDot(canvas, cx, horizon - 4f, 26f, 0xFFFAEEDA);
        drawBox(canvas, -MARGIN, horizon, designW + MARGIN * 2, designH + MARGIN - horizon, 0xFF04142B);
        for (int i = 0; i < 9; i++) {
            // The reflection streaks narrow with depth, flicker in width and fade by 0.07 alpha
            // per streak.
            final float width = 30f - i * 2.6f + sin(elapsed * 2 + i) * 4f;
            final float y = horizon + 6f + i * 11f;
            drawBox(canvas, cx - width / 2f, y, width, 2f, withAlpha(0xFACC75, 0.75f - i * 0.07f));
        }
        centeredText(canvas, hourMinute, cx + wobbleX * 1.5f, designH * 0.22f + wobbleY * designH * 0.06f, 34f, 0xFFFFFFFF, LIGHT);
    }

    // ---- 38 Aurora ----
    private void aurora(Canvas canvas) {
        background(canvas, 0xFF02060F);
        drawStars(canvas, 34, 0xFFCFD8FF, 70);
        // Written without alpha because withAlpha sets it for each gradient stop.
        final int[] colors = {0x5DCAA5, 0x7F77DD, 0x5DCAA5};
        final float top = designH * 0.04f, bottom = designH * 0.72f;
        final float w = designW / 4f;
        for (int i = 0; i < 3; i++) {
            // Three curtains spread over the left three quarters of the width.
            final float cxi = (i + 0.5f) * w - 6f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF000000);
            // Each curtain fades from transparent at the top to 60% opacity at 45% of its height,
            // then back to transparent.
            paint.setShader(new LinearGradient(0, top, 0, bottom,
                new int[]{withAlpha(colors[i], 0f), withAlpha(colors[i], 0.6f), withAlpha(colors[i], 0f)},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            path.rewind();
            // Each curtain's left edge runs down a moving sine and its right edge returns upward
            // 22 units over, with a slight phase lag. This closes the outline.
            for (float y = top; y <= bottom; y += 6f) {
                final float x = cxi + sin(y / 34 + elapsed * 0.6f + i * 2) * 12f;
                if (y == top) path.moveTo(x, y); else path.lineTo(x, y);
            }
            for (float y = bottom; y >= top; y -= 6f) {
                path.lineTo(cxi + 22f + sin(y / 34 + elapsed * 0.6f + i * 2 + 0.6f) * 12f, y);
            }
            path.close();
            drawPath(canvas);
            paint.setShader(null);
        }
        // A jagged ridge fills from below the glass up to about 80-91% of the height, over the
        // bottom of the curtains.
        fill(0xFF000000);
        path.rewind();
        path.moveTo(-MARGIN, designH + MARGIN);
        path.lineTo(-MARGIN, designH * 0.9f);
        path.lineTo(designW * 0.24f, designH * 0.82f);
        path.lineTo(designW * 0.44f, designH * 0.9f);
        path.lineTo(designW * 0.67f, designH * 0.8f);
        path.lineTo(designW + MARGIN, designH * 0.91f);
        path.lineTo(designW + MARGIN, designH + MARGIN);
        path.close();
        drawPath(canvas);
        centeredText(canvas, hourMinute, cx + wobbleX * 1.5f, designH * 0.76f + wobbleY * designH * 0.03f, 26f, 0xFFE1F5EE, LIGHT);
    }

    // ---- 39 Rain ----
    private void rain(Canvas canvas) {
        for (int i = 0; i < 40; i++) {
            final float speed = 160f + random(i) * 120f;
            // Drops fall at their own speeds and wrap 30 units above the bottom, leaving that
            // strip for the ripples.
            final float y = (elapsed * speed + random(i + 8) * designH) % (designH - 30);
            // The horizontal position drifts left as the drop falls, matching the slant of each
            // streak.
            final float x = random(i + 70) * (designW + 20) - 0.12f * y;
            stroke(0xB385B7EB, 0.8f);
            canvas.drawLine(x, y, x - 1.6f, y + 11f, paint);
        }
        for (int i = 0; i < 4; i++) {
            // Four ripples each grow to 14 units wide over 1.25 seconds, staggered in phase and
            // fading as they spread.
            final float p = (elapsed * 0.8f + i * 0.27f) % 1f;
            final float r = p * 14f;
            stroke(withAlpha(0x85B7EB, 1 - p), 0.8f);
            rect.set(designW * (0.16f + i * 0.23f) - r, designH - 18f - p * 4f, designW * (0.16f + i * 0.23f) + r, designH - 18f + p * 4f);
            canvas.drawOval(rect, paint);
        }
        centeredText(canvas, hourMinute, cx + wobbleX * 1.5f, designH * 0.42f + wobbleY * designH * 0.12f, 36f, 0xFFB5D4F4, LIGHT);
    }

}
