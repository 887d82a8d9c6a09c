/*
 * Robolectric tests of CaptureActivity's ticket scan. Each test seeds a fresh account with the
 * stored event e9 and two registrants sharing the code T-1. It then feeds a QR result straight
 * into barcodeResult and drains the main looper. Finally it checks the stored checkedIn values and
 * the text views of the latest toast.
 */
package com.sydavo.checkit;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /**
     * JUnit builds a new instance for each test method, so every test writes under its own account
     * and never sees another test's documents.
     */
    private final String account = Seed.newAccount();

    private CaptureActivity scan(String text) {
        Seed.storeEvent(account, "e9");
        // r1 belongs to the stored event e9, has scan code T-1 and starts unchecked (0).
        Seed.put("accounts/" + account + "/registrants/r1", "eventId", "e9", "scanId", "T-1",
                "firstName", "Ann", "lastName", "Lee", "company", "Acme", "checkedIn", 0L);
        // Same code, other event: must not be checked in.
        Seed.put("accounts/" + account + "/registrants/r2", "eventId", "e8", "scanId", "T-1",
                "firstName", "Bob", "lastName", "Ray", "checkedIn", 0L);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The scan is delivered directly without a camera: the text is given as a QR_CODE result
        // with no raw bytes and no result points.
        activity.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // Runs pending main-looper work, such as the check-in and the toast, before the test reads
        // any results.
        Seed.idle();
        return activity;
    }

    private static String toastText(int id) {
        Toast toast = ShadowToast.getLatestToast();
        // Reads one TextView from the toast's custom layout. If no toast was shown, getLatestToast
        // returns null and this throws.
        return ((TextView) toast.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void knownTicketChecksIn() {
        scan("T-1");

        // Any positive value counts as checked in; the exact time is not asserted.
        assertTrue(Seed.registrant(account, "r1").getCheckedIn() > 0);
        assertEquals(0, Seed.registrant(account, "r2").getCheckedIn());
        assertEquals("CHECKED IN", toastText(R.id.status));
        assertEquals("Ann Lee", toastText(R.id.userName));
        assertEquals("Acme", toastText(R.id.userCompany));
    }

    @Test
    public void unknownTicketShowsError() {
        scan("nobody");

        assertEquals(0, Seed.registrant(account, "r1").getCheckedIn());
        assertEquals("Ticket not found", toastText(R.id.status));
        // For an unknown ticket, the name view inside the toast is hidden.
        assertEquals(View.GONE, ShadowToast.getLatestToast().getView().findViewById(R.id.userName)
                .getVisibility());
    }
}
