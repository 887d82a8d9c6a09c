/*
 * Robolectric tests of SearchActivity's guest list. open seeds three registrants in the stored
 * event e9 and one in e8, builds the activity, and lays out the list at a fixed size so its rows
 * exist. The tests then read the visible names, filter through the SearchView, and tap the
 * check-in box. They check both the stored checkedIn value and the toast.
 */
package com.sydavo.checkit;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * A new account for each test instance keeps seeded registrants from mixing between tests.
     */
    private final String account = Seed.newAccount();
    private SearchActivity activity;

    private RecyclerView open() {
        Seed.storeEvent(account, "e9");
        String registrants = "accounts/" + account + "/registrants/";
        Seed.put(registrants + "r1", "registrantId", "r1", "eventId", "e9", "firstName", "Zoe",
                "lastName", "Ng", "checkedIn", 0L);
        Seed.put(registrants + "r2", "registrantId", "r2", "eventId", "e9", "firstName", "Ann",
                "lastName", "Lee", "company", "Acme", "checkedIn", 0L);
        // r3 starts already checked in, with a nonzero timestamp.
        Seed.put(registrants + "r3", "registrantId", "r3", "eventId", "e9", "firstName", "Bob",
                "lastName", "Ray", "checkedIn", 1500000000L);
        // r4 belongs to event e8, so it must never appear in the e9 list.
        Seed.put(registrants + "r4", "registrantId", "r4", "eventId", "e8", "firstName", "Al",
                "lastName", "Other", "checkedIn", 0L);
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        return layout();
    }

    private RecyclerView layout() {
        // Pending main-looper work, such as query results and filter updates, runs before the list
        // is measured.
        Seed.idle();
        RecyclerView list = activity.findViewById(R.id.userList);
        // Rows are created during the layout pass, so a measure and layout with exact sizes (800
        // by 1600) is forced before the children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        return list;
    }

    /**
     * Collects the name text of each visible attached row in child order. Rows that were never
     * laid out are not children and are not counted.
     */
    private static List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void listsTheEventsGuestsByFirstNameAndFiltersByName() {
        RecyclerView list = open();
        // The guests are expected in first-name order, Ann, Bob, Zoe, with r4 of e8 left out. The
        // texts are exactly what each row's name view shows.
        assertEquals(List.of("Ann Lee, ", "Bob Ray", "Zoe Ng"), shownNames(list));

        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("ann l", false);
        // The query "ann l" spans the first and last name, leaving only Ann Lee.
        assertEquals(List.of("Ann Lee, "), shownNames(layout()));
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("", false);
        // Clearing the query brings back all three guests of e9.
        assertEquals(3, shownNames(layout()).size());
    }

    @Test
    public void tickingChecksInAndOut() {
        RecyclerView list = open();

        // In first-name order, child 0 is Ann (r2). She starts at 0, so tapping her box checks her
        // in.
        list.getChildAt(0).findViewById(R.id.checkin).performClick();
        assertTrue(Seed.registrant(account, "r2").getCheckedIn() > 0);
        assertEquals("CHECKED IN", toastStatus());

        // Pending work and layout run again first, and the first row is still r2. The second tap
        // checks her out, storing 0.
        layout().getChildAt(0).findViewById(R.id.checkin).performClick();
        assertEquals(0, Seed.registrant(account, "r2").getCheckedIn());
        assertEquals("NOT CHECKED IN", toastStatus());
    }

    private static String toastStatus() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.status)).getText()
                .toString();
    }
}
