/*
 * A Robolectric test for PrompterActivity against a StubMirror. MainActivity is opened first, and
 * its teleprompter button starts the prompter screen with the intent it sends. An empty script is
 * refused on screen. A typed script with a speed is sent to the stub, the stub's reply is shown as
 * the status, and Stop ends the scrolling.
 */
package com.renmeno.phone;

import static com.renmeno.phone.StubMirror.until;
import static com.renmeno.phone.StubMirror.view;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrompterActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void aScriptScrollsOnTheMirrorAndStops() throws Exception {
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            Config.save(app, m.base, "Hall", "x1");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            view(main, "📜  Teleprompter").performClick();
            Intent opened = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
            // Built from the intent MainActivity actually started, so whatever that intent carries
            // reaches the prompter.
            PrompterActivity p = Robolectric.buildActivity(PrompterActivity.class, opened).setup().get();

            TextView status = view(p, "Type your script");
            view(p, "▶   Start").performClick();
            // The empty start sends no request; the count of exactly two /prompter requests at the
            // end depends on that.
            assertEquals("Type a script first.", status.getText().toString());

            ((EditText) view(p, "Your script")).setText("Good evening & welcome,\nfriends 100%");
            // Child 4 of the status view's parent is taken to be the speed slider; this breaks if
            // the layout order changes.
            SeekBar speed = (SeekBar) ((android.view.ViewGroup) status.getParent()).getChildAt(4);
            speed.setProgress(35);
            view(p, "▶   Start").performClick();
            m.waitFor("-> prompter scrolling at speed 35");
            // The stub prints the script with its newline written as \n; the "&" and "%" arriving
            // whole shows the text survived URL encoding and decoding.
            m.waitFor("prompter=scrolling speed=35 script=Good evening & welcome,\\nfriends 100%]");
            until(() -> status.getText().toString().equals("prompter scrolling at speed 35"));
            view(p, "■   Stop").performClick();
            m.waitFor("/prompter?stop=1 -> prompter stopped");
            assertEquals(2, m.count("/prompter"));
        }
    }
}
