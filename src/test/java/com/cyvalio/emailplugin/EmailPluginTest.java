/*
 * Checks EmailPlugin.sendEmail against a bare Robolectric activity set as the plug-in's static
 * mainActivity. A normal call must start one ACTION_SEND intent of type text/html, with the
 * recipients split into an array and the HTML body reduced to plain text, and must then call only
 * the success callback. When composing throws, because the recipients are null, no activity is
 * started and only the failure callback runs. Both callbacks write into a shared list, so one
 * equality check proves which callback ran and how many times.
 */
package com.cyvalio.emailplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmailPluginTest {
    private Activity game;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in starts its intent from this static field, so it must point at this test's
        // activity before send() runs.
        EmailPlugin.mainActivity = game;
    }

    /**
     * Every test uses the same subject and HTML body and varies only the recipients string.
     */
    private void send(String recipients) {
        EmailPlugin.getInstance().sendEmail("Hello", recipients, "<b>Hi</b> there",
                () -> calls.add("success"), () -> calls.add("failure"));
    }

    @Test
    public void sendEmailStartsHtmlComposeThenReportsSuccess() {
        send("a@x.org,b@y.org");

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/html", intent.getType());
        assertArrayEquals(new String[]{"a@x.org", "b@y.org"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body's tags are gone from the text extra, and trim() drops any whitespace the HTML
        // conversion leaves around it.
        assertEquals("Hi there", intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        assertEquals(List.of("success"), calls);
    }

    @Test
    public void sendEmailReportsFailureWhenComposingThrows() {
        // A null recipients string makes composing throw inside the plug-in, and the plug-in
        // reports that through the failure callback rather than letting it escape.
        send(null);

        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(List.of("failure"), calls);
    }
}
