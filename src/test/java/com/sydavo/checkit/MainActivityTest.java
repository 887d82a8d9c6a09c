/*
 * Robolectric tests of MainActivity's start-up routing. With no event in the "app" preferences, it
 * shows a message asking for the link and starts nothing. With an event stored, it starts
 * CheckitActivity and finishes itself.
 */
package com.sydavo.checkit;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutStoredEventAsksForTheLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The message is taken as the first child of the content frame, so it has to be the view
        // the activity puts at the root.
        TextView message = (TextView) content.getChildAt(0);
        assertEquals(activity.getString(R.string.open_link), message.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withStoredEventOpensTheEvent() {
        // The account and event are written before the activity is built, because the routing is
        // asserted right after setup.
        Seed.storeEvent("a1", "e9");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
