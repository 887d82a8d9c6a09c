/*
 * Robolectric tests for RegisterActivity's walk-in form. The helper seeds event e9 for the test's
 * account, fills the four fields, taps the register button and calls Seed.idle. The tests then
 * read the registrants collection and the latest toast. A complete form gives one registrant
 * document that maps to User with check-in data and clears the form; an empty email gives no
 * document and a required-fields message.
 */
package com.sydavo.checkit;

import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private final String account = Seed.newAccount();

    private RegisterActivity register(String first, String last, String email, String company) {
        // Seeding comes before the activity is built; the registrant checked below carries this
        // event id and account.
        Seed.storeEvent(account, "e9");
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.first_name)).setText(first);
        ((EditText) activity.findViewById(R.id.last_name)).setText(last);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.company)).setText(company);
        activity.findViewById(R.id.regist_btn).performClick();
        Seed.idle();
        return activity;
    }

    private static String toastStatus() {
        // The toast uses its own layout, so the message is read from that view's status TextView.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.status)).getText()
                .toString();
    }

    @Test
    public void walkInIsWrittenCheckedInAndFormCleared() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "scanner-a");
        RegisterActivity activity = register("ann", "lee", "ann@example.org", "Acme");

        assertEquals(1, Seed.query("accounts/" + account + "/registrants").size());
        DocumentSnapshot doc = Seed.query("accounts/" + account + "/registrants").getDocuments().get(0);
        User user = doc.toObject(User.class);
        // The name filter capitalises the first letter.
        assertEquals("Ann", user.getFirstName());
        assertEquals("Lee", user.getLastName());
        // The stored registrant id equals the Firestore document id, so the document holds its own
        // id.
        assertEquals(doc.getId(), user.getRegistrantId());
        assertEquals("e9", user.getEventId());
        assertEquals(account, user.getCreatedAccount());
        // The device that registered the walk-in, not a placeholder every device shares.
        assertEquals("scanner-a", user.getCreatedBy());
        assertTrue(user.getWalkin());
        // checkedIn is a number, and any positive value passes here.
        assertTrue(user.getCheckedIn() > 0);
        assertFalse(user.getScanId().isEmpty());
        assertEquals(activity.getString(R.string.register_checkin), toastStatus());
        // An empty email field shows that the form was reset after the save.
        assertEquals("", ((EditText) activity.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void missingRequiredFieldWritesNothing() {
        // Only the email is left empty; the toast text shows the required-field check, and nothing
        // reaches the collection.
        register("Ann", "Lee", "", "Acme");

        assertEquals(0, Seed.query("accounts/" + account + "/registrants").size());
        assertEquals("Name and Email fields are required", toastStatus());
    }
}
