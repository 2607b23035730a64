package com.renmeno.phone;

import static com.renmeno.phone.StubMirror.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClockPickerTest {
    private static final int LEMON_TEXT = 0xFF10161D;

    private static AlertDialog open(String base) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClockPicker.show(a, base);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static <V extends TextView> V in(AlertDialog d, String text) {
        return StubMirror.find(d.getWindow().getDecorView(), text);
    }

    @Test public void tilesTurnsAndTheOriginalClockReachTheMirrorAndMoveTheRing() throws Exception {
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            AlertDialog d = open(m.base);
            // The mirror shows face 7, upright.
            Button upright = in(d, "Upright"), right = in(d, "Right");
            until(() -> upright.getCurrentTextColor() == LEMON_TEXT);
            ((View) in(d, "12. Roman numerals").getParent()).performClick();
            m.waitFor("/clockface?f=12 -> clock face: 12 turn 0");
            // The status reads "Sending…" until the reply lands.
            until(() -> in(d, "On the mirror: ") != null
                && in(d, "On the mirror: ").getText().toString().equals("On the mirror: Roman numerals"));
            right.performClick();
            m.waitFor("/clockface?turn=90 -> clock face: 12 turn 90");
            until(() -> right.getCurrentTextColor() == LEMON_TEXT && upright.getCurrentTextColor() != LEMON_TEXT);
            Button original = in(d, "Original clock");
            original.performClick();
            m.waitFor("/clockface?f=0 -> clock face: 0 turn 90");
            until(() -> original.getCurrentTextColor() == LEMON_TEXT);
        }
    }

    @Test public void aMirrorWithoutClockFacesIsTooOld() throws Exception {
        HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        old.createContext("/", ex -> {
            byte[] b = (ex.getRequestURI().getPath().equals("/state") ? "vol=40;bright=70" : "unknown").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        old.start();
        try {
            AlertDialog d = open("http://127.0.0.1:" + old.getAddress().getPort());
            until(() -> in(d, "This mirror needs") != null);
            ((Button) in(d, "Left")).performClick();
            assertEquals("Sending…", ((TextView) in(d, "Sending")).getText().toString());
            until(() -> in(d, "This mirror needs") != null);
        } finally {
            old.stop(0);
        }
    }

    @Test public void everyDesignDrawsSomething() {
        ClockFaces faces = new ClockFaces();
        for (int f = 1; f <= ClockFaces.COUNT; f++) {
            for (int turn : new int[] {0, 90}) {
                Bitmap b = Bitmap.createBitmap(220, 392, Bitmap.Config.ARGB_8888);
                faces.draw(new Canvas(b), f, 220, 392, turn, true, false, 1_765_000_000_000L + f * 61_000L);
                int[] px = new int[220 * 392];
                b.getPixels(px, 0, 220, 0, 0, 220, 392);
                int lit = 0;
                for (int p : px) if (p != 0) lit++;
                assertNotEquals("design " + f + " turned " + turn, 0, lit);
            }
        }
    }
}
