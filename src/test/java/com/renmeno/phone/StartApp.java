package com.renmeno.phone;

import static com.renmeno.phone.StubMirror.until;
import static com.renmeno.phone.StubMirror.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start (see README), not a test: runs the app on this machine against the stand-in mirror
 * already listening at port 8080 of 127.0.0.1, the phone's Wi-Fi address here. It launches
 * MainActivity, follows each screen that opens, and writes a PNG of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        StubMirror.phoneOnLoopback();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shot(main.get(), "1-main");
        // No mirror is saved yet, so the main screen opens setup, which searches this Wi-Fi.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class,
            shadowOf(main.get()).getNextStartedActivity()).setup().get();
        shot(setup, "2-setup");
        view(setup, "Search this Wi-Fi").performClick();
        View found = until(() -> StubMirror.find(setup.getWindow().getDecorView(), "Stand-in mirror"));
        shot(setup, "3-setup-found");
        found.performClick();
        main.pause().resume();
        // Back on the main screen, checkMirror adopts the name the mirror reports.
        until(() -> StubMirror.find(main.get().getWindow().getDecorView(), "📱  Stand-in mirror"));
        shot(main.get(), "4-main");
    }

    private static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/screens/" + name + ".png");
    }
}
