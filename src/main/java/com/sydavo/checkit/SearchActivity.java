/*
 * Lists the registrants of one event under one account from Firestore, lets the user filter them
 * by name and toggle each one's check-in, and links to the check-in, scan and register screens.
 * onCreate reads the account and event ids from the "app" preferences into static fields, then
 * wires the views and builds the adapter that the query feeds. The search box only changes
 * filterString and rebinds rows; each bind hides rows whose full name lacks that text. A checkbox
 * tap flips checkedIn between 0 and a timestamp in seconds, shows a toast, and writes the new
 * value to Firestore and to the row's model.
 */
package com.sydavo.checkit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import java.util.Date;

public class SearchActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Account document id and event id, loaded in onCreate and used both for the list query and
     * for the check-in write path.
     */
    protected static String accounts, events;

    private RecyclerView userList;

    private RelativeLayout scan, register;
    private ImageButton back;
    private Toolbar toolbar;

    private SearchView searchView;
    /**
     * Empty means no filter; written by the search listener and read in onBindViewHolder for every
     * row.
     */
    private String filterString = "";

    private FirebaseFirestore db;
    private FirestoreRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        findViews();
        setStatusBar();

        db = FirebaseFirestore.getInstance();

        // Get app SharedPreferences and load accounts and events
        SharedPreferences prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
        // Each value falls back to an empty string when its key is absent from the preferences.
        accounts = prefs.getString("accounts", "");
        events = prefs.getString("events", "");

        // The search listener dereferences adapter, which getUserList assigns, but the listener
        // only fires on user input, which comes after onCreate returns.
        clickEvents();
        setSearchView();
        getUserList();
    }

    // Find all of the views for the activity
    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
        back = findViewById(R.id.back);
        scan = findViewById(R.id.scan);
        register = findViewById(R.id.register);
        searchView = findViewById(R.id.searchView);
        userList = findViewById(R.id.userList);
        // A RecyclerView shows no rows until it has a layout manager, so this is set as soon as
        // the view is found.
        userList.setLayoutManager(new LinearLayoutManager(this));
    }

    // Set status bar view padding and a transparent status bar
    private void setStatusBar() {

        Window w = getWindow();
        // Looks up the platform's status bar height dimension; getIdentifier returns 0 when no
        // such resource exists, which skips the block below.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            toolbar.setPadding(0,statusBarHeight,0,0);
        }

        // Fallback when the padding is still zero, either because the resource was missing or
        // because it resolved to 0 pixels: use the top of the visible window frame, and 60 pixels
        // if that is also 0.
        if (toolbar.getPaddingTop() == 0) {
            Rect rectangle= new Rect();
            Window window = w;
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            statusBarHeight = rectangle.top;
            if (statusBarHeight == 0) {
                statusBarHeight = 60;
            }
            toolbar.setPadding(0,statusBarHeight,0,0);
        }

        // Get rid of translucent status bar, draw a transparent status bar behind the layout
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // LAYOUT_FULLSCREEN lets the layout draw under the status bar, which is why the toolbar
        // needs the top padding set above to keep its contents below it.
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
    }

    // Set click events for back button, scan button and register button
    private void clickEvents() {

        // Back button click - launches CheckitActivity
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, CheckitActivity.class);
                startActivity(intent);
            }
        });

        // Scan button click - launches CaptureActivity
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, CaptureActivity.class);
                startActivity(intent);
            }
        });

        // Register button click - launches RegisterActivity
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        // Expand searchView when clicked
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands the search field on a tap anywhere on the view, not only on its icon.
                searchView.onActionViewExpanded();
            }
        });
    }

    // Set filter text listener
    private void setSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false from both callbacks leaves SearchView's default handling in
                // place.
                filterString = query;
                // Rebinds every row so onBindViewHolder reapplies the filter to rows already
                // loaded; no new Firestore query is made.
                adapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterString = query;
                adapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    // Query all of the registrants from the event and display them in a list view
    // sort by first name of each registrant
    private void getUserList() {
        // Configure firestore query
        Query query = db.collection("accounts")
                .document(accounts)
                .collection("registrants")
                .whereEqualTo("eventId", events)
                .orderBy("firstName");

        // The lifecycle owner makes FirebaseUI start and stop the snapshot listener along with
        // this activity; Firestore maps each document into a User via its no-argument constructor
        // and setters.
        FirestoreRecyclerOptions<User> options = new FirestoreRecyclerOptions.Builder<User>()
                .setQuery(query, User.class)
                .setLifecycleOwner(this)
                .build();

        adapter = new FirestoreRecyclerAdapter<User, UserHolder>(options) {

            // Bind views to the data
            @Override
            public void onBindViewHolder(@NonNull final UserHolder holder, final int position,
                                          @NonNull final User model) {

                final String fullName = model.getFirstName() + " " + model.getLastName();

                // Filtering collapses rows instead of removing them, so adapter positions still
                // match the query results.
                RecyclerView.LayoutParams parms = (RecyclerView.LayoutParams) holder.listView.getLayoutParams();

                // Both branches set all three values because holders are recycled: a view
                // collapsed for one row may be reused for a matching row. Example: filter "ANN"
                // with "Joanna Smith" gives "joanna smith" containing "ann", so the row is shown;
                // "Bob Lee" is collapsed to 0x0 and GONE.
                if (!filterString.equals("")) {
                    if (!fullName.toLowerCase().contains(filterString.toLowerCase())) {
                        parms.width = 0;
                        parms.height = 0;
                        holder.listView.setVisibility(View.GONE);
                    } else {
                        parms.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                        parms.width = RecyclerView.LayoutParams.MATCH_PARENT;
                        holder.listView.setVisibility(View.VISIBLE);
                    }
                } else {
                    parms.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                    parms.width = RecyclerView.LayoutParams.MATCH_PARENT;
                    holder.listView.setVisibility(View.VISIBLE);
                }
                // Applying the params again is what makes the new width and height take effect.
                holder.listView.setLayoutParams(parms);

                // Combine first and last name
                // Add comma after name if TWO TEXT VIEWS
                // Only show company name if field is not empty
                if (model.getCompany() != null && !"".equals(model.getCompany())) {
                    holder.name.setText(fullName+", ");
                    holder.company.setText(model.getCompany());
                } else {
                    holder.name.setText(fullName);
                    holder.company.setText("");
                }

                // Any positive value counts as checked in; 0 means not checked in.
                boolean checked = (model.getCheckedIn() > 0);
                holder.checkedIn.setChecked(checked);

                // Checkbox on click actions
                holder.checkedIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        long checkedIn = model.getCheckedIn();

                        // Get current timestamp
                        long timestamp = new Date().getTime()/1000;

                        // If user is checked-in, uncheck them, otherwise check them in
                        if (checkedIn > 0) {
                            checkedIn = 0;
                        } else {
                            checkedIn = timestamp;
                        }

                        // Run warning toast if unchecked, otherwise run success toast
                        if (checkedIn == 0) {
                            userCheckedIn(fullName, model.getCompany());
                        } else {
                            userCheckIn(fullName, model.getCompany());
                        }

                        // Send check-in state to the datastore
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        // Updates only the checkedIn field of the document whose id is the model's
                        // registrantId, under the same account path the list query uses.
                        db.collection("accounts").document(accounts)
                                .collection("registrants").document(model.getRegistrantId())
                                .update("checkedIn", checkedIn);

                        // Keeps the bound model in step with the write so the next tap toggles
                        // from the new state.
                        model.setCheckedIn(checkedIn);
                    }
                });
            }

            @NonNull
            @Override
            public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                // attachToRoot is false because RecyclerView attaches the row view itself.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_users, parent, false);

                return new UserHolder(view);
            }

            // Firestore error
            @Override
            public void onError(FirebaseFirestoreException e) {
                Log.e("error", e.getMessage());
            }
        };
        adapter.notifyDataSetChanged();
        userList.setAdapter(adapter);
    }

    // User checked in toast with success background
    private void userCheckIn(String fullName, String company) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_container));

        TextView name = layout.findViewById(R.id.userName);
        name.setText(fullName);
        TextView comp = layout.findViewById(R.id.userCompany);

        if (company == null || "".equals(company)) {
            comp.setText("");
        } else {
            comp.setText(company);
        }

        TextView status = layout.findViewById(R.id.status);
        status.setText("CHECKED IN");
        status.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.success));

        popToast(layout);
    }

    // User was checked in - uncheck them with a warning background
    private void userCheckedIn(String fullName, String company) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_container));

        TextView name = layout.findViewById(R.id.userName);
        name.setText(fullName);
        TextView comp = layout.findViewById(R.id.userCompany);

        if (company == null || "".equals(company)) {
            comp.setText("");
        } else {
            comp.setText(company);
        }

        TextView status = layout.findViewById(R.id.status);
        status.setText("NOT CHECKED IN");
        status.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.warning));

        popToast(layout);
    }

    // Pop the toast to the screen
    private void popToast(View layout) {
        // Custom view toast pinned to the top and stretched full width. The 45 dp offset is
        // converted to pixels, e.g. 90 px at density 2.0.
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0,
                (int)(45 * getResources().getDisplayMetrics().density));
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // adapter is assigned in onCreate, which runs before onStart, so it is non-null here.
        adapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.stopListening();
    }
}
