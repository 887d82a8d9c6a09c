package com.sydavo.checkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckitActivityTest {

    private final String account = Seed.newAccount();

    private CheckitActivity openByLink(String host) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("checkit://" + host));
        CheckitActivity activity = Robolectric.buildActivity(CheckitActivity.class, link).setup().get();
        Seed.idle();
        return activity;
    }

    private CheckitActivity openGala() {
        // GregorianCalendar counts months from zero, so 2 is March and this is noon on 5 March
        // 2018. The date field later shows it as Monday 05 March 2018.
        GregorianCalendar day = new GregorianCalendar(2018, 2, 5, 12, 0);
        // The document id is doc1 but the link host ends in e9, so the activity finds the event by
        // its eventId field and not by the document id.
        Seed.put("accounts/" + account + "/events/doc1", "eventId", "e9", "title", "Gala",
                "venue", "Town Hall", "start", "7pm", "date", day.getTime());
        return openByLink(account + "-e9");
    }

    private static String text(CheckitActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the same private "app" preferences file that the activity writes, so the tests can
     * check what it stored.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    @Test
    public void linkOpensEventAndRegistersScannerOnce() {
        // Fixes the device's ANDROID_ID so the scanner document's id can be compared with it
        // below.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "scanner-a");
        CheckitActivity activity = openGala();

        assertEquals("Gala", text(activity, R.id.title));
        assertEquals("Town Hall", text(activity, R.id.location));
        // The date line joins the start field with the date, written as weekday, two-digit day,
        // month name and year.
        assertEquals("7pm Monday 05 March 2018", text(activity, R.id.date));
        // Opening a link stores the account and event ids; the not-found and exit tests check that
        // these keys are removed again.
        assertEquals(account, prefs().getString("accounts", ""));
        assertEquals("e9", prefs().getString("events", ""));
        String scanners = "accounts/" + account + "/events/doc1/scanners";
        assertEquals(1, Seed.query(scanners).size());
        assertEquals("Android", Seed.query(scanners).getDocuments().get(0).getString("type"));
        // Each device registers under its own id, so devices don't overwrite each other.
        assertEquals("scanner-a", Seed.query(scanners).getDocuments().get(0).getId());

        // A second start on the same device leaves the scanner document alone.
        Seed.put(scanners + "/" + Seed.query(scanners).getDocuments().get(0).getId(), "type", "kept");
        Robolectric.buildActivity(CheckitActivity.class).setup();
        Seed.idle();
        assertEquals(1, Seed.query(scanners).size());
        assertEquals("kept", Seed.query(scanners).getDocuments().get(0).getString("type"));
    }

    @Test
    public void unknownEventSaysNotFoundAndForgetsIds() {
        // The host still splits into an account and an event id, but no seeded document has
        // eventId nope.
        openByLink(account + "-nope");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Event not found.", shadowOf(dialog).getMessage().toString());
        assertFalse(prefs().contains("accounts"));
        assertFalse(prefs().contains("events"));
    }

    @Test
    public void shareAndDashboardLinksCarryTheIds() {
        CheckitActivity activity = openGala();

        activity.findViewById(R.id.share_btn).performClick();
        // Share starts a chooser, and the ACTION_SEND intent it wraps travels in EXTRA_INTENT, as
        // Intent.createChooser places it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title line, a blank line, then the web check-in link ending in
        // the same account-event host the app link used.
        assertEquals("Checkit link to Gala\n\nhttps://app.event-portal.example/check-in/" + account + "-e9",
                send.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.dashboard_btn).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The dashboard link carries only the event id, without the account.
        assertEquals("https://app.event-portal.example/checkit-event/e9", view.getDataString());
    }

    @Test
    public void exitClearsTheEventAndGoesToStart() {
        CheckitActivity activity = openGala();

        activity.findViewById(R.id.exit_btn).performClick();
        // Exit asks for confirmation first; the checks below hold only after the positive button
        // is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Seed.idle();

        assertFalse(prefs().contains("accounts"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName()
                .endsWith("MainActivity"));
    }
}
