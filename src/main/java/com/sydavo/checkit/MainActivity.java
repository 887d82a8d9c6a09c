package com.sydavo.checkit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The app's start. With a stored event it opens CheckitActivity; without one it asks for the event
 * link, which is the only way into an event.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences app = getSharedPreferences("app", MODE_PRIVATE);
        // Both stored ids must be non-empty. finish() keeps Back from returning to this screen.
        if (!app.getString("accounts", "").equals("") && !app.getString("events", "").equals("")) {
            startActivity(new Intent(this, CheckitActivity.class));
            finish();
            return;
        }

        TextView message = new TextView(this);
        // 24 dp in pixels, e.g. 72 px at density 3.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setText(R.string.open_link);
        setContentView(message);
    }
}
