/*
 * Scans tickets with a camera view that keeps decoding, and checks matching registrants in through
 * Cloud Firestore. The account and event ids are read from the "app" preferences at creation and
 * limit every lookup. Each new decoded text runs a query for registrants of that event with that
 * scanId. A hit stamps the first match with a check-in time and shows its name; a miss or a failed
 * query shows an error toast. Both outcomes go through showToast, and the scanner is resumed and
 * paused with the activity.
 */
package com.sydavo.checkit;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.Date;
import java.util.List;

/**
 * Ticket scanner. Each decoded text is a registrant's scanId; a registrant of the current event
 * with that scanId is checked in, as ticking the box in SearchActivity does.
 */
public class CaptureActivity extends AppCompatActivity implements BarcodeCallback {

    private DecoratedBarcodeView barcodeView;
    /**
     * Read once in onCreate, so a preference change made while this activity is alive is only seen
     * when the activity is created again.
     */
    private String accounts, events;
    // The scanner decodes the same ticket on every frame while it is in view.
    private String lastText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        SharedPreferences app = getSharedPreferences("app", MODE_PRIVATE);
        accounts = app.getString("accounts", "");
        events = app.getString("events", "");

        barcodeView = findViewById(R.id.barcode_scanner);
        // Registers this activity for every decoded frame instead of stopping after the first
        // result, which is why lastText filters out repeats.
        barcodeView.decodeContinuous(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning runs only while the activity is in the foreground: onPause pauses the view and
        // this call starts it again.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        final String text = result.getText();
        // Only the latest text is remembered. Scanning A, then B, then A again looks A up twice,
        // but a second A right after the first is dropped, even if the first lookup failed.
        if (text == null || text.equals(lastText)) {
            return;
        }
        lastText = text;

        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Both filters must match. When several registrants share the scanId, only the first
        // document returned is checked in.
        db.collection("accounts").document(accounts).collection("registrants")
                .whereEqualTo("eventId", events)
                .whereEqualTo("scanId", text)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // A failed query and an empty result show the same toast with no name
                        // lines.
                        if (!task.isSuccessful() || task.getResult().size() == 0) {
                            showToast(null, null, getString(R.string.ticket_not_found), R.color.error);
                            return;
                        }
                        DocumentSnapshot doc = task.getResult().getDocuments().get(0);
                        db.collection("accounts").document(accounts)
                                .collection("registrants").document(doc.getId())
                                .update("checkedIn", new Date().getTime() / 1000);
                        // The company may be null; showToast turns a null company into an empty
                        // line.
                        showToast(doc.getString("firstName") + " " + doc.getString("lastName"),
                                doc.getString("company"), "CHECKED IN", R.color.success);
                    }
                });
    }

    /**
     * Required by BarcodeCallback; the candidate points are ignored.
     */
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    /** The toast of SearchActivity; without a name only the status line shows. */
    private void showToast(String fullName, String company, String message, int colour) {
        View layout = getLayoutInflater().inflate(R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_container));

        TextView name = layout.findViewById(R.id.userName);
        TextView comp = layout.findViewById(R.id.userCompany);
        if (fullName == null) {
            name.setVisibility(View.GONE);
            comp.setVisibility(View.GONE);
        } else {
            name.setText(fullName);
            comp.setText(company == null ? "" : company);
        }

        TextView status = layout.findViewById(R.id.status);
        status.setText(message);
        // The status line is tinted with the colour resource passed in, either error or success.
        status.setBackgroundTintList(ContextCompat.getColorStateList(this, colour));

        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
                (int) (45 * getResources().getDisplayMetrics().density));
        toast.setView(layout);
        toast.show();
    }
}
