/*
 * Robolectric tests that drive MainActivity against a StubMirror process started for each test.
 * Each test saves one or more mirrors with Config.save before start() builds the activity, so the
 * activity sees them when it first starts. Tests find views by the start of their text or hint.
 * They wait with until, which keeps the main looper running while requests run on other threads,
 * and then check the stub's printed request lines, its /state reply or the saved Config. Config's
 * saved mirrors, the static CaptureService.casting flag and the default TimeZone outlive a test;
 * reset restores the last two.
 */
package com.renmeno.phone;

import static com.renmeno.phone.StubMirror.until;
import static com.renmeno.phone.StubMirror.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application context; Config reads and writes the saved mirrors through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the zone, so reset can put
     * it back and a Tokyo default does not leak into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * CaptureService.casting is static; if the switching test left it true, switching mirrors
     * would be refused in every later test.
     */
    @After public void reset() {
        TimeZone.setDefault(zone);
        CaptureService.casting = false;
    }

    /**
     * setup() runs the activity through create, start and resume, so any mirror has to be saved
     * before this is called.
     */
    private MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * The permission list is compared in order: RECORD_AUDIO first, then POST_NOTIFICATIONS.
     */
    @Test public void withNoMirrorSavedStartAsksPermissionsAndOpensSetup() {
        MainActivity a = start();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void savedMirrorShowsItsLabelAndFollowsItsState() throws Exception {
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            Config.save(app, m.base, "127.0.0.1");
            MainActivity a = start();
            // checkMirror adopts the id and name the mirror reports; fetchState moves the sliders.
            until(() -> Config.getId(app).equals(m.id));
            Button pill = view(a, "📱");
            until(() -> pill.getText().toString().contains("Stand-in mirror  #" + Config.shortId(m.id)));
            // 40 and 70 are the stub's starting volume and brightness, so these values show that
            // its /state reply reached the sliders.
            until(() -> bar(a, "Mirror volume").getProgress() == 40 && bar(a, "Mirror brightness").getProgress() == 70);
            // The stub starts with home=clock, so the clock button should carry the marked colour
            // straight away.
            assertEquals(0xFF10161D, ((Button) view(a, "🕐  Clock")).getCurrentTextColor());
        }
    }

    /**
     * Depends on the layout putting each SeekBar right after its label in the same parent; moving
     * either view breaks every test that uses it.
     */
    private static SeekBar bar(MainActivity a, String label) {
        TextView tv = view(a, label);
        android.view.ViewGroup card = (android.view.ViewGroup) tv.getParent();
        return (SeekBar) card.getChildAt(card.indexOfChild(tv) + 1);
    }

    @Test public void remotePillsReachTheMirror() throws Exception {
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            Config.save(app, m.base, "Hall", "x1");
            MainActivity a = start();
            // Each click has to show up in the stub's output as "path -> reply"; waitFor keeps the
            // looper running while the request completes on another thread.
            view(a, "☾  Sleep").performClick();
            m.waitFor("/sleep -> asleep");
            view(a, "☀  Wake").performClick();
            m.waitFor("/wake -> awake");
            view(a, "⌂  Home").performClick();
            m.waitFor("/launcher -> home screen");
        }
    }

    @Test public void aSliderDragSendsItsValueOnceAfterTheDebounce() throws Exception {
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            Config.save(app, m.base, "Hall", "x1");
            MainActivity a = start();
            SeekBar vol = bar(a, "Mirror volume");
            SeekBar.OnSeekBarChangeListener l = shadowOf(vol).getOnSeekBarChangeListener();
            // Each value is set, then passed to the listener by hand with fromUser true, as a drag
            // would do; three changes come in quick succession.
            for (int v : new int[] {61, 62, 63}) { vol.setProgress(v); l.onProgressChanged(vol, v, true); }
            // 200 ms of looper time lets the debounce fire once, carrying only the last value, 63.
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            until(() -> m.state().startsWith("vol=63;"));
            // The real-time pause gives any late second send time to reach the stub before the
            // count is checked.
            Thread.sleep(300);
            assertEquals(1, m.count("/volume"));
            l = shadowOf(bar(a, "Mirror brightness")).getOnSeekBarChangeListener();
            // The brightness slider has its own debounce; bright=15 must show up in the stub's
            // state.
            l.onProgressChanged(bar(a, "Mirror brightness"), 15, true);
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            until(() -> m.state().contains(";bright=15;"));
        }
    }

    @Test public void homeModeMarksTheChoiceAndClockOpensThePicker() throws Exception {
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            Config.save(app, m.base, "Hall", "x1");
            MainActivity a = start();
            // The start's two state fetches land first, or one marks the clock after the choice.
            until(() -> m.count("/state") == 2
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("mh-state")));
            // Runs the callbacks that those fetches posted, so their colour update is done before
            // the click and cannot overwrite it.
            shadowOf(Looper.getMainLooper()).idle();
            Button clock = view(a, "🕐  Clock"), ha = view(a, "🏠  Home Assistant");
            ha.performClick();
            m.waitFor("/homemode?m=ha -> home mode: ha");
            assertEquals(0xFF10161D, ha.getCurrentTextColor());
            assertEquals(0xFFE7EEF6, clock.getCurrentTextColor());
            // Choosing Home Assistant opens no dialog; only the clock choice opens the picker.
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
            clock.performClick();
            m.waitFor("/homemode?m=clock -> home mode: clock");
            assertEquals(0xFF10161D, clock.getCurrentTextColor());
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(picker.isShowing());
            assertTrue(StubMirror.find(picker.getWindow().getDecorView(), "Choose a clock") != null);
        }
    }

    @Test public void switchingPicksAnotherSavedMirrorButNotWhileCasting() throws Exception {
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            // The stub's mirror is saved first and Attic, at a port where nothing answers, last;
            // Attic is the current mirror and the pill also shows 2.
            Config.save(app, m.base, "Stand-in mirror", m.id);
            Config.save(app, "http://127.0.0.1:9", "Attic", "");
            MainActivity a = start();
            Button pill = view(a, "📱");
            assertTrue(pill.getText().toString().contains("Attic   ▾  2"));
            CaptureService.casting = true;
            pill.performClick();
            // Item 0 is the stub's mirror; while casting, the choice is refused with a message and
            // the saved base stays Attic's.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertEquals("Stop casting before switching mirrors.", ((TextView) view(a, "Stop casting before")).getText());
            assertEquals("http://127.0.0.1:9", Config.getBase(app));
            CaptureService.casting = false;
            pill.performClick();
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            // The list has the two saved mirrors and then this entry at index 2, which opens
            // SetupActivity.
            assertEquals("Find another mirror …", list.getListView().getAdapter().getItem(2));
            shadowOf(list).clickOnItem(0);
            assertEquals(m.base, Config.getBase(app));
            until(() -> pill.getText().toString().contains("Stand-in mirror"));
            pill.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            assertEquals(SetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void aMirrorThatMovedIsFoundAtItsNewAddress() throws Exception {
        StubMirror.phoneOnLoopback();
        try (StubMirror m = new StubMirror("127.0.0.23", 8080)) {
            // Saved at an address where nothing answers now.
            Config.save(app, "http://127.0.0.1:9", "Hall", m.id);
            MainActivity a = start();
            // The saved id matches the stub's, so the activity is expected to find the mirror at
            // its new base and save it.
            until(() -> "http://127.0.0.23:8080".equals(Config.getBase(app)));
            until(() -> find(a, "Hall  #" + Config.shortId(m.id) + " (found at a new address)"));
            // The saved name "Hall" is kept, not replaced by the name the mirror reports.
            assertEquals("Hall", Config.getName(app));
        }
    }

    /**
     * True when any view's text or hint starts with text.
     */
    private static boolean find(MainActivity a, String text) {
        return StubMirror.find(a.getWindow().getDecorView(), text) != null;
    }

    @Test public void theMirrorFollowsThePhonesTimeZoneUnlessPinned() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            Config.save(app, m.base, "Hall", "x1");
            start();
            // Not pinned: the phone's default zone is sent URL-encoded, "/" becoming %2F, and the
            // stub echoes it back.
            m.waitFor("/timezone?z=Asia%2FTokyo -> Asia/Tokyo");
        }
        // A new stub starts from its own UTC zone, so the first block's Tokyo cannot show up here.
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            Config.save(app, m.base, "Hall", "x1");
            TimeZoneSync.setManual(app, m.base, true);
            start();
            // Waiting for /state and then 500 ms gives a time-zone request time to arrive; with
            // the zone pinned for this base there must be none.
            m.waitFor("/state");
            Thread.sleep(500);
            assertFalse(m.state().contains("Tokyo"));
            assertEquals(0, m.count("/timezone"));
        }
    }
}
