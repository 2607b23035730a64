/*
 * Robolectric tests for SetupActivity: adding a mirror by a typed address or by a Wi-Fi search,
 * forgetting saved mirrors, and setting the mirror's time zone. Tests that need a mirror start a
 * StubMirror, and they check results through Config, the stub's printed requests and the views on
 * screen. reset puts back the default time zone that one test changes.
 */
package com.renmeno.phone;

import static com.renmeno.phone.StubMirror.until;
import static com.renmeno.phone.StubMirror.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @After public void reset() { TimeZone.setDefault(zone); }

    private static SetupActivity setup() { return Robolectric.buildActivity(SetupActivity.class).setup().get(); }

    @Test public void aTypedAddressIsSavedAndTheMainScreenAdoptsTheMirror() throws Exception {
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            SetupActivity s = setup();
            view(s, "Connect").performClick();
            // An empty address only shows a message; nothing is saved.
            assertEquals("Type your mirror's address first.", ((TextView) view(s, "Type your")).getText().toString());
            assertFalse(Config.isConfigured(app));

            EditText address = view(s, "Mirror address");
            address.setText("  " + m.base.substring("http://".length()) + "/ ");
            view(s, "Connect").performClick();
            // A valid address finishes setup at once, before the mirror is contacted; the id and
            // name come only once MainActivity runs.
            assertTrue(s.isFinishing());
            assertEquals(m.base, Config.getBase(app));
            Robolectric.buildActivity(MainActivity.class).setup();
            until(() -> m.id.equals(Config.getId(app)) && "Stand-in mirror".equals(Config.getName(app)));
        }
    }

    @Test public void searchingThisWifiFindsTheMirrorAndSavesIt() throws Exception {
        StubMirror.phoneOnLoopback();
        try (StubMirror m = new StubMirror("127.0.0.42", 8080)) {
            SetupActivity s = setup();
            view(s, "Search this Wi-Fi").performClick();
            TextView row = until(() -> StubMirror.find(s.getWindow().getDecorView(), "Stand-in mirror  #" + Config.shortId(m.id)));
            // The row shows the name, the short id and the host after the bullet.
            assertTrue(row.getText().toString().endsWith("•   127.0.0.42"));
            row.performClick();
            // Tapping the row saves the base with its port, plus the id and name the stub
            // reported.
            assertEquals("http://127.0.0.42:8080", Config.getBase(app));
            assertEquals(m.id, Config.getId(app));
            assertEquals("Stand-in mirror", Config.getName(app));
        }
    }

    @Test public void aSearchWithoutWifiSaysSo() {
        SetupActivity s = setup();
        view(s, "Search this Wi-Fi").performClick();
        until(() -> StubMirror.find(s.getWindow().getDecorView(), "This phone is not on Wi-Fi.") != null);
    }

    @Test public void forgettingASavedMirror() {
        Config.save(app, "http://127.0.0.1:9", "Attic", "aa11");
        Config.save(app, "http://127.0.0.1:10", "Hall", "bb22");
        SetupActivity s = setup();
        // view picks the first matching button in a depth-first walk, which is Attic's, the mirror
        // saved first.
        view(s, "Forget").performClick();
        assertEquals(1, Config.known(app).size());
        assertEquals("Hall", Config.known(app).get(0).name);
        view(s, "Forget").performClick();
        assertFalse(Config.isConfigured(app));
        // view fails the test if the "None yet." placeholder is missing once the list is empty.
        view(s, "None yet.");
    }

    @Test public void aZoneChosenByHandReachesTheMirrorAndStopsFollowingThePhone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            Config.save(app, m.base, "Hall", "x1");
            SetupActivity s = setup();
            // The zone button is found by the label TimeZoneSync makes for it; choosing it sends
            // the zone to the mirror and pins it.
            view(s, TimeZoneSync.label("Asia/Tokyo")).performClick();
            m.waitFor("/timezone?z=Asia%2FTokyo -> Asia/Tokyo");
            until(() -> StubMirror.find(s.getWindow().getDecorView(), "Mirror time zone: Asia/Tokyo") != null);
            // While the zone is pinned, maybeSync gives null for the mirror's current state, so
            // nothing would be sent.
            assertNull(TimeZoneSync.maybeSync(app, m.base, m.state()));
            view(s, "Follow this phone").performClick();
            // Following the phone again sends the phone's default zone, Paris, and clears the pin.
            m.waitFor("/timezone?z=Europe%2FParis -> Europe/Paris");
            assertFalse(TimeZoneSync.manual(app, m.base));
        }
    }
}
