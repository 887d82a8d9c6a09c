/*
 * Runs the home screen for one event and works out which event that is. On creation it takes an
 * account id and an event id from the launching link's host (for example "abc-xyz") and saves them
 * in the private "app" preferences, or else reads the pair saved earlier. It then looks up the
 * event in Firestore, shows its title, venue and date, and registers this device once under the
 * event's "scanners" subcollection. If the ids are missing, or the lookup finds nothing or fails,
 * the saved ids are cleared and a dialog sends the user back to MainActivity. Buttons open the
 * scan, search and register screens, share a check-in link, open the event's web dashboard, or
 * leave the event.
 */
package com.sydavo.checkit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sydavo.application.VerticalImageSpan;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CheckitActivity extends AppCompatActivity {
    /**
     * Log tag set to the runtime class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private Toolbar toolbar;
    private TextView title, location, date, exit_btn;
    private Button scan_btn, search_btn, register_btn, share_btn, dashboard_btn;

    /**
     * Preferences file named "app", also read by RegisterActivity; holds the "accounts" and
     * "events" keys and one "logged" flag per account/event pair.
     */
    private SharedPreferences app;
    /**
     * Account and event ids set by linkUpgrade; an empty string means no event is selected.
     */
    private String accounts, events;

    /*
     * Lifecycle Events
     */

    @Override
    protected void onCreate(Bundle saveInstance_state) {
        super.onCreate(saveInstance_state);
        setContentView(R.layout.activity_checkit);

        findViews();
        setStatusBar();

        // Must be assigned before linkUpgrade, which reads and writes these preferences;
        // getEventDetails and noEventExist use them later too.
        app = getSharedPreferences("app", MODE_PRIVATE);
        // Order matters: linkUpgrade fills accounts and events, getEventDetails then calls equals
        // on them, and the click listeners read them when tapped.
        linkUpgrade();
        getEventDetails();
        clickEvents();
    }

    private void findViews(){
        toolbar = findViewById(R.id.toolbar);
        title = findViewById(R.id.title);
        location = findViewById(R.id.location);
        date = findViewById(R.id.date);

        exit_btn = findViewById(R.id.exit_btn);

        scan_btn = findViewById(R.id.scan_btn);
        // The three leading spaces make room for the icon; the span covers only the first
        // character, so the icon drawable appears there and the two spaces after it separate it
        // from the label.
        SpannableString content = new SpannableString("   " + scan_btn.getText());
        content.setSpan(new VerticalImageSpan(getApplicationContext(), R.drawable.ic_checkit_icon),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        scan_btn.setText(content);

        search_btn = findViewById(R.id.search_btn);
        // Same icon-prefix pattern as the scan button, with a different drawable.
        SpannableString content1 = new SpannableString("   " + search_btn.getText());
        content1.setSpan(new VerticalImageSpan(getApplicationContext(), R.drawable.ic_search),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        search_btn.setText(content1);

        register_btn = findViewById(R.id.register_btn);
        SpannableString content2 = new SpannableString("   " + register_btn.getText());
        content2.setSpan(new VerticalImageSpan(getApplicationContext(), R.drawable.ic_pencil),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        register_btn.setText(content2);

        share_btn = findViewById(R.id.share_btn);
        SpannableString content3 = new SpannableString("   " + share_btn.getText());
        content3.setSpan(new VerticalImageSpan(getApplicationContext(), R.drawable.ic_share),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        share_btn.setText(content3);

        dashboard_btn = findViewById(R.id.dashboard_btn);
        SpannableString content4 = new SpannableString("   " + dashboard_btn.getText());
        content4.setSpan(new VerticalImageSpan(getApplicationContext(), R.drawable.ic_new_black),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dashboard_btn.setText(content4);
    }

    /**
     * The content is drawn under a transparent status bar, so the toolbar is given top padding
     * equal to the status bar height to keep it clear.
     */
    private void setStatusBar(){
        Window window = getWindow();
        // Returns 0 when the platform has no such dimension, and the padding step is then skipped.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");

        if (resourceId > 0) {
            int heightSB = getResources().getDimensionPixelSize(resourceId);
            toolbar.setPadding(0, heightSB, 0, 0);
        }

        // Fallback when the lookup failed or gave zero height: use the top of the visible display
        // frame, or a fixed 60 pixels if that is also 0, for example before the window has been
        // laid out.
        if (toolbar.getPaddingTop() == 0) {
            Rect r = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            int toolbarPadding = (r.top == 0) ? 60 : r.top;
            toolbar.setPadding(0, toolbarPadding, 0, 0);
        }

        // Translucent mode is cleared and the layout flags let content draw behind the status bar;
        // the bar's own background is then drawn transparent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private void clickEvents(){
        scan_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CheckitActivity.this, CaptureActivity.class);
                startActivity(intent);
            }
        });

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CheckitActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CheckitActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text is the event title plus a check-in link that ends in accounts
                // and events joined by a hyphen, the same pair format linkUpgrade splits from a
                // link's host.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Checkit link to " + title.getText()
                        + "\n\nhttps://app.event-portal.example/check-in/"+accounts+"-"+events);
                // The chooser lets the user pick which app sends the text.
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
            }
        });

        dashboard_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dashboard page is opened in an external viewer and is keyed by the event id
                // alone.
                String url = "https://app.event-portal.example/checkit-event/" + events;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so it closes only through one of its two buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(CheckitActivity.this);
                builder.setTitle("Exit event?")
                        .setMessage("You are about to exit this event. " +
                                "Use the event URL provided to regain access.")
                        .setCancelable(false);

                // Cancel only closes the dialog; the event stays selected.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                builder.setPositiveButton("Exit Event", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With both keys removed, a later launch without a link finds empty ids
                        // and goes to noEventExist. The per-event "logged" flag is kept.
                        app.edit()
                                .remove("accounts")
                                .remove("events")
                                .apply();

                        // Starts MainActivity without finishing this activity.
                        Intent intent = new Intent(CheckitActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * Example: host "abc-xyz" gives accounts "abc" and events "xyz"; "abc-xyz-1" also works
     * because parts after the second are ignored. "abc", "-xyz" and "abc-" (split drops the
     * trailing empty string, leaving one part) all fall through to the saved values.
     */
    private void linkUpgrade(){
        Uri data = this.getIntent().getData();
        if(data != null){
            String host = data.getHost();
            if(host != null) {
                String[] upgrade = host.split("-");
                if (upgrade.length >= 2 && !upgrade[0].isEmpty() && !upgrade[1].isEmpty()) {
                    accounts = upgrade[0];
                    events = upgrade[1];

                    app.edit()
                            .putString("accounts", accounts)
                            .putString("events", events)
                            .apply();
                    // Returning here lets ids from a link override any pair saved before.
                    return;
                }
            }
        }

        // The default "" keeps both fields non-null for the equals checks in getEventDetails.
        accounts = app.getString("accounts", "");
        events = app.getString("events", "");
    }

    private void getEventDetails(){
        // Both ids are needed to build the query path; if either is empty, no query is made.
        if(!accounts.equals("") && !events.equals("")) {
            final FirebaseFirestore db = FirebaseFirestore.getInstance();

            // Searches accounts/{accounts}/events for documents whose eventId field equals the
            // event id. The listener runs asynchronously, after onCreate has returned.
            db.collection("accounts").document(accounts).collection("events")
                    .whereEqualTo("eventId", events)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                QuerySnapshot document = task.getResult();
                                // If several documents match, only the first is used.
                                if(document.size() > 0) {
                                    DocumentSnapshot doc = document.getDocuments().get(0);
                                    String titleStr, locationStr, dateStr;

                                    titleStr = doc.getString("title");
                                    title.setText(titleStr);

                                    locationStr = doc.getString("venue");
                                    location.setText(locationStr);

                                    // Locale.ENGLISH keeps day and month names in English whatever
                                    // the device language; the pattern gives full day name,
                                    // two-digit day, full month name and four-digit year.
                                    SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd MMMM yyyy",
                                            Locale.ENGLISH);
                                    // The "start" string comes first, followed by a space and the
                                    // formatted "date" field.
                                    dateStr = doc.getString("start") + " "
                                            + formatter.format(doc.getDate("date"));
                                    date.setText(dateStr);

                                    // check if device was logged
                                    if (!app.getBoolean(accounts + events + "logged", false)) {

                                        // register device
                                        Map<String, Object> data = new HashMap<>();
                                        // The scanner record holds the write time and a fixed
                                        // platform type.
                                        data.put("timestamp", new Date());
                                        data.put("type", "Android");

                                        // The scanner document is keyed by the device's Android ID,
                                        // so repeat writes from one device overwrite the same document.
                                        doc.getReference()
                                                .collection("scanners").document(Settings.Secure.getString(
                                                        getContentResolver(), Settings.Secure.ANDROID_ID))
                                                .set(data)
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        // The flag is set only after the write succeeds, so
                                                        // a failed write is tried again the next time this
                                                        // event loads. The key joins both ids, so each
                                                        // account/event pair is tracked separately.
                                                        app.edit()
                                                                .putBoolean(accounts + events
                                                                        + "logged", true)
                                                                .apply();
                                                    }
                                                });
                                    }
                                } else{
                                    // The query succeeded but matched no event.
                                    noEventExist();
                                }
                            } else {
                                // A failed query is logged and then handled the same way as a
                                // missing event.
                                Log.e(TAG, "Error getting documents.", task.getException());
                                noEventExist();
                            }
                        }
                    });
        } else{
            noEventExist();
        }
    }

    /**
     * Removes the saved ids so the same pair is not retried on the next launch, then shows a
     * dialog that cannot be dismissed without pressing Back.
     */
    private void noEventExist(){
        app.edit().remove("accounts").remove("events").apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(CheckitActivity.this);
        builder.setTitle("Ooops!")
                .setMessage("Event not found.")
                .setCancelable(false);

        builder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Back starts MainActivity; the dialog is closed by the button press.
                Intent intent = new Intent(CheckitActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        builder.show();
    }

    /**
     * Back never returns to the previous screen; it sends the user to the home screen, which puts
     * the app in the background.
     */
    @Override
    public void onBackPressed() {
        exitApp();
    }

    private void exitApp() {
        // An ACTION_MAIN intent with CATEGORY_HOME is resolved to the device's launcher.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
    }
}
