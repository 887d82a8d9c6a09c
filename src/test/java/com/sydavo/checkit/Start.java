/*
 * Runs the app headlessly so its screen can be inspected. It first loads optional seed documents,
 * from a JSON file named by the data property, into Seed. It then builds the activity an intent
 * resolves to and waits on Seed. It repeats with whatever that activity started, until nothing
 * resolves or nothing more is started. Last, it prints the visible texts of the last activity
 * built, depth first, and then the title and message of the latest alert dialog if it is still
 * showing.
 */
package com.sydavo.checkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, as the README says: optional -Ddata (documents for the Firestore
 * stand-in: document path to fields, dates as ISO-8601 text) and -Dlink (a launch link). It does
 * Android's part only: it starts the activity an intent resolves to, follows what that activity
 * starts, and prints the texts of the screen that is left showing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // When data is unset no documents are loaded; an unreadable path or content that is not a
        // JSON object makes the test fail with the thrown exception.
        String data = System.getProperty("data");
        if (data != null) {
            load(new JSONObject(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8)));
        }
        String link = System.getProperty("link");
        // An empty link counts as no link, so -Dlink= launches MainActivity explicitly; any other
        // value becomes an ACTION_VIEW intent that the package manager must match to a declared
        // activity.
        Intent intent = link == null || link.isEmpty()
                ? new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        Activity shown = null;
        // Each pass builds one activity; the loop ends when the intent resolves to nothing or the
        // built activity started nothing, and shown keeps the last one built.
        while (intent != null) {
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            if (target == null) {
                break;
            }
            // setup() takes the activity through create, start, resume and visible, so its views
            // exist before they are read; the intent is handed over so the activity sees the link.
            shown = Robolectric.buildActivity(
                    Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            Seed.idle();
            // getNextStartedActivity removes the intent it returns, and returns null when the
            // activity started nothing, which ends the loop.
            intent = shadowOf(shown).getNextStartedActivity();
        }

        // A null shown means the very first intent resolved to nothing.
        System.out.println("== " + (shown == null ? "nothing to show" : shown.getClass().getSimpleName()));
        if (shown != null) {
            print(shown.getWindow().getDecorView());
        }
        // The latest dialog can come from any activity built in the loop, so isShowing filters out
        // one already dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }

    /**
     * Walks the tree depth first in child order; a view that is INVISIBLE or GONE is skipped
     * together with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, but the rest are trimmed first, so a label of only spaces still
        // prints a blank line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Each top-level key is a document path and its object holds that document's fields, kept in
     * order by LinkedHashMap; a value that is not an object makes getJSONObject throw.
     */
    private static void load(JSONObject documents) throws Exception {
        for (Iterator<String> paths = documents.keys(); paths.hasNext(); ) {
            String path = paths.next();
            JSONObject fields = documents.getJSONObject(path);
            Map<String, Object> doc = new LinkedHashMap<>();
            for (Iterator<String> names = fields.keys(); names.hasNext(); ) {
                String name = names.next();
                Object value = fields.get(name);
                // Only strings that start with a yyyy-MM-dd date followed by T become Dates;
                // OffsetDateTime needs an offset, so matching text without one makes parse throw
                // and the load fail.
                if (value instanceof String && ((String) value).matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
                    value = Date.from(OffsetDateTime.parse((String) value).toInstant());
                } else if (value instanceof Integer) {
                    // JSON whole numbers that fit an int arrive as Integer and are widened, so
                    // such fields are stored as Long; larger ones already arrive as Long and
                    // decimals stay Double.
                    value = ((Integer) value).longValue();
                }
                doc.put(name, value);
            }
            Seed.doc(path).set(doc);
        }
    }
}
