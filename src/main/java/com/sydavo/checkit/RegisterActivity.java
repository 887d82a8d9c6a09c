/*
 * Collects a registrant's details for the event that CheckitActivity saved in the "app"
 * preferences, and links to the event home, capture and search screens. The first-name and
 * last-name fields capitalise text inserted at their start. On submit, when first name, last name
 * and email are filled in, it builds a User from the fields, ids and device id and writes its map
 * to a new auto-id document under accounts/{accounts}/registrants. Success shows a toast with the
 * name and company and clears the form; a failed write or missing fields show an error-tinted
 * toast. Both toasts use one custom layout that popToast shows near the top of the screen.
 */
package com.sydavo.checkit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

public class RegisterActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();

    private Toolbar toolbar;
    private ImageButton back;
    private RelativeLayout scan, search;
    private EditText first_name, last_name, email, company, phone;
    private Button regist_btn;

    /**
     * Read once in onCreate; both are empty strings if no event has been saved.
     */
    private String accounts, events;

    /*
     * Lifecycle Events
     */

    @Override
    protected void onCreate(Bundle saveInstance_state) {
        super.onCreate(saveInstance_state);
        setContentView(R.layout.activity_register);

        // Same preferences file and keys that CheckitActivity writes.
        SharedPreferences app = getSharedPreferences("app", MODE_PRIVATE);
        accounts = app.getString("accounts", "");
        events = app.getString("events", "");

        findViews();
        setStatusBar();
        clickEvents();
    }

    private void findViews(){
        toolbar = findViewById(R.id.toolbar);
        back = findViewById(R.id.back);

        scan = findViewById(R.id.scan);
        search = findViewById(R.id.search);

        first_name = findViewById(R.id.first_name);
        last_name = findViewById(R.id.last_name);
        email = findViewById(R.id.email);
        company = findViewById(R.id.company);
        phone = findViewById(R.id.phone);

        regist_btn = findViewById(R.id.regist_btn);
    }

    /**
     * Same status-bar handling as CheckitActivity, including the 60-pixel fallback padding.
     */
    private void setStatusBar(){
        Window window = getWindow();
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");

        if (resourceId > 0) {
            int heightSB = getResources().getDimensionPixelSize(resourceId);
            toolbar.setPadding(0, heightSB, 0, 0);
        }

        if (toolbar.getPaddingTop() == 0) {
            Rect r = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            int toolbarPadding = (r.top == 0) ? 60 : r.top;
            toolbar.setPadding(0, toolbarPadding, 0, 0);
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private void clickEvents(){
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new CheckitActivity instead of finishing this one; with no link data,
                // that screen reloads the event from preferences.
                Intent intent = new Intent(RegisterActivity.this, CheckitActivity.class);
                startActivity(intent);
            }
        });

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, CaptureActivity.class);
                startActivity(intent);
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        // One filter array is shared by both name fields.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){
                String newString = source.toString();
                if (dstart == 0 && source.length() > 0) {
                    newString = newString.substring(0, 1).toUpperCase() + newString.substring(1); // uppercase first character
                }
                // Spans on the inserted text are copied onto the new string so that formatting,
                // such as the keyboard's composing spans, is kept.
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(newString);
                    TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                    return sp;
                }
                return newString;
            }
        };
        first_name.setFilters(filters);
        last_name.setFilters(filters);

        regist_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only non-emptiness of first name, last name and email is checked; company and
                // phone may be left blank.
                if(!"".equals(first_name.getText().toString())
                        && !"".equals(last_name.getText().toString())
                        && !"".equals(email.getText().toString())) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    // document() with no path creates a reference with a client-generated random
                    // id before anything is written, so that id can be passed into User.
                    DocumentReference newUser = db.collection("accounts").document(accounts)
                            .collection("registrants").document();

                    // The "+ ''" turns each Editable into a String. The reference under the "_"
                    // collection is never written; it only supplies another random id. The last
                    // argument is the device's Android ID.
                    User user = new User(newUser.getId(), accounts, events,
                            first_name.getText() + "", last_name.getText() + "",
                            email.getText() + "", company.getText() + "", phone.getText() + "",
                            db.collection("_").document().getId(),
                            Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

                    newUser.set(user.getMap())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Must run before the fields are cleared, because userRegister
                                    // reads the name and company from them.
                                    userRegister();
                                    first_name.getText().clear();
                                    last_name.getText().clear();
                                    email.getText().clear();
                                    company.getText().clear();
                                    phone.getText().clear();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // The user sees a generic message and the exception text goes
                                    // to the log; the form is kept so the user can try again.
                                    registerField("Register Failed");
                                    Log.e(TAG, e.getMessage());
                                }
                            });
                } else{
                    registerField("Name and Email fields are required");
                }
            }
        });
    }

    /**
     * Error toast: hides the name and company views and shows the message on the error tint.
     */
    private void registerField(String message){
        View layout = getLayoutInflater().inflate(R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_container));

        TextView userName = layout.findViewById(R.id.userName);
        userName.setVisibility(View.GONE);

        TextView company = layout.findViewById(R.id.userCompany);
        company.setVisibility(View.GONE);

        TextView status = layout.findViewById(R.id.status);
        status.setText(message);
        status.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.error));

        popToast(layout);
    }

    /**
     * Success toast with the full name; the company line is hidden when the company field is
     * empty.
     */
    private void userRegister(){
        View layout = getLayoutInflater().inflate(R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_container));

        TextView userName = layout.findViewById(R.id.userName);
        userName.setText(first_name.getText() + " " + last_name.getText());

        TextView company = layout.findViewById(R.id.userCompany);

        if(!"".equals(this.company.getText().toString())) {
            company.setText(this.company.getText());
        } else{
            company.setVisibility(View.GONE);
        }

        TextView status = layout.findViewById(R.id.status);
        status.setText(R.string.register_checkin);
        status.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.success));

        popToast(layout);
    }

    /**
     * Shows the given layout as a short custom toast spanning the screen width near the top.
     */
    private void popToast(View layout){
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);

        // 45 dp converted to pixels; at density 2.0 the toast sits 90 px below the top edge.
        int marginTop = (int) (45 * getResources().getDisplayMetrics().density);
        toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, marginTop);
        toast.setView(layout);
        toast.show();
    }
}
