/*
 * Runs the SDK in the foreground and checks four app-facing features on simulated advertisements.
 * They are event triggers filtered by category and proximity, zones made from a category custom
 * value, lassos keyed by a beacon custom value, and local notifications scheduled for a category
 * in a site. Callbacks are stored in fields so the test keeps them reachable, and most write short
 * strings into seen, which the tests poll with SdkHarness.waitFor. After the awaited callbacks,
 * each test checks side effects: events posted to the API, notifications shown, and what stays in
 * shared preferences.
 */
package com.valtenor.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sydavo.checkit.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.valtenor.sdk.BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
import static com.valtenor.sdk.BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Event triggers, zones, lassos and local notifications, run as an app runs them on the sample's
 * beacons: the Eddystone-UID beacon (SAMPLE0002) is in category Entrance and carries the lasso
 * key; the iBeacon (SAMPLE0003) is in category Main hall, whose custom value zone=Lobby makes a
 * zone with a dwell time of 1 s at their site.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkEventJobsTest {
    private SdkHarness sdk;
    // The SDK holds app callbacks weakly: the test keeps them.
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Fields rather than locals for the reason given above; each test assigns only the ones it
     * uses.
     */
    private BCEventManagerCallback entranceCallback;
    private BCEventManagerCallback closeCallback;
    private BCEventManagerCallback hallCallback;
    private BCZoneMonitorCallback zoneCallback;
    private BCLassoManagerCallback lassoCallback;
    private BCLocalNotificationManagerCallback notificationCallback;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
        sdk.startInForeground();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    @Test
    public void triggerFiresForMatchingBeaconsOnlyUntilRemovedAndItsEventIsPosted() {
        List<BCTriggeredEvent> entrance = new CopyOnWriteArrayList<>();
        List<BCTriggeredEvent> close = new CopyOnWriteArrayList<>();
        List<BCTriggeredEvent> hall = new CopyOnWriteArrayList<>();
        // Method references to add make each callback append its triggered events to its own list.
        entranceCallback = entrance::add;
        closeCallback = close::add;
        hallCallback = hall::add;
        BCEventManager events = BCEventManager.getInstance();
        // Kept so its event identifier can be looked for in the API's events and then used to
        // remove it.
        BCTrigger nearEntrance = trigger("Entrance", BC_PROXIMITY_NEAR);
        events.monitorEventWithTrigger(nearEntrance, entranceCallback);
        // Same category at immediate proximity: at the -60 advertised below the Entrance beacon is
        // expected to be near but not immediate, which the empty close list checks.
        events.monitorEventWithTrigger(trigger("Entrance", BC_PROXIMITY_IMMEDIATE), closeCallback);
        SdkHarness.advertise("C4:7F:51:00:00:02", SdkStart.EDDYSTONE_UID, -60);
        SdkHarness.advertise("C4:7F:51:00:00:03", SdkStart.IBEACON, -60);

        // Two firings show that the repeat count lets the trigger fire again on a later pass.
        SdkHarness.waitFor(() -> entrance.size() >= 2);
        // Both beacons are heard, but the filtered micro-location holds only SAMPLE0002, since the
        // category filter drops the Main hall beacon.
        assertEquals(Collections.singletonList("SAMPLE0002"), serials(entrance.get(0).getFilteredMicroLocation().getBeacons()));
        assertTrue(close.isEmpty());
        BCEvent event = entrance.get(0).getEvent();
        assertEquals("Entrance", event.getCategoryName());
        // Logging at high priority sends the event to the API, where it shows up under the
        // trigger's identifier.
        events.logEvent(event, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH);
        SdkHarness.waitFor(() -> SdkHarness.api("events").contains(nearEntrance.getEventIdentifier()));

        // Passes that begin after the removal no longer see it; the Main hall trigger counts them.
        events.removeMonitoredEvent(nearEntrance.getEventIdentifier());
        events.monitorEventWithTrigger(trigger("Main hall", BC_PROXIMITY_NEAR), hallCallback);
        SdkHarness.waitFor(() -> hall.size() >= 2);
        // fired is read after two Main hall firings, so passes that began before the removal are
        // over; two more must leave it unchanged, e.g. 5 stays 5.
        int fired = entrance.size();
        SdkHarness.waitFor(() -> hall.size() >= 4);
        assertEquals(fired, entrance.size());
        // The Main hall trigger sees only SAMPLE0003 for the same category reason.
        assertEquals(Collections.singletonList("SAMPLE0003"), serials(hall.get(0).getFilteredMicroLocation().getBeacons()));
    }

    @Test
    public void zoneOfACategoryCustomValueIsEnteredDwelledInAndExited() {
        zoneCallback = new ZoneEvents();
        // The zone comes from the category custom value under the key zone; its value is Lobby but
        // the zone's identifier reads lobby, which the expected strings use.
        BCZoneMonitor zones = new BCZoneMonitor(zoneCallback, Collections.singletonList("zone"));
        zones.startMonitoringZones();
        SdkHarness.advertise("C4:7F:51:00:00:03", SdkStart.IBEACON, -60);

        // dwell lobby 1 is the 1 s dwell time being reached; by then the enter must already be
        // recorded.
        SdkHarness.waitFor(() -> seen.contains("dwell lobby 1"));
        // Enter has to be the first thing recorded, before the dwell.
        assertEquals("enter lobby", seen.get(0));
        SdkHarness.goQuiet();
        SdkHarness.waitFor(() -> seen.contains("exit lobby"));
    }

    @Test
    public void lassoOfABeaconCustomValueIsEnteredAndExited() {
        lassoCallback = new LassoEvents();
        BCLassoManager lassos = BCLassoManager.getInstance();
        lassos.registerLassoManagerCallback(lassoCallback);
        lassos.addLassoKeys(Collections.singletonList("lasso"));
        // The callback and the lasso key are in place before the manager is enabled.
        lassos.setEnabled(true);
        SdkHarness.advertise("C4:7F:51:00:00:02", SdkStart.EDDYSTONE_UID, -60);

        SdkHarness.waitFor(() -> seen.contains("enter SAMPLE0002"));
        SdkHarness.goQuiet();
        SdkHarness.waitFor(() -> seen.contains("exit SAMPLE0002"));
        // getInstance returns a shared manager, so it is turned off again at the end.
        lassos.setEnabled(false);
    }

    @Test
    public void notificationIsPostedForABeaconOfItsCategoryInItsSiteAndOthersStayStored() {
        BCLocalNotificationManager notifications = BCLocalNotificationManager.getInstance();
        notificationCallback = id -> seen.add("notified " + id);
        // Registered for ID 7 only, so seen records nothing for any other notification.
        notifications.registerLocalNotificationManagerCallback(7, notificationCallback);
        notifications.scheduleLocalNotification(notification(7, "Main hall"));
        notifications.scheduleLocalNotification(notification(8, "Entrance"));
        notifications.scheduleLocalNotification(notification(9, "Entrance"));
        // 7 fires in Main hall and 8 and 9 in Entrance; 9 is cancelled before any beacon is heard,
        // leaving 7 and 8 scheduled.
        notifications.cancelLocalNotification(9);
        // Only the Main hall iBeacon is advertised, so only notification 7 matches both its
        // category and site1.
        SdkHarness.advertise("C4:7F:51:00:00:03", SdkStart.IBEACON, -60);

        SdkHarness.waitFor(() -> seen.contains("notified 7"));
        NotificationManager manager = (NotificationManager) SdkHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("Main hall", shown.extras.getString(Notification.EXTRA_TITLE));
        // The channel the notification names must exist in NotificationManager, showing that the
        // SDK created the channel it posts to.
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        // A notification fires once; it and the cancelled one leave the store, the other stays.
        SdkHarness.waitFor(() -> notifications.getScheduledLocalNotifications().size() == 1);
        assertEquals(8, notifications.getScheduledLocalNotifications().get(0).getID());
        SharedPreferences stored = SdkHarness.app().getSharedPreferences(SdkHarness.app().getPackageName(), Context.MODE_PRIVATE);
        // The store keeps IDs as strings in a string set, in preferences named after the package,
        // so the one left shows up as "8".
        assertEquals(Collections.singleton("8"), stored.getStringSet("BCLocalNotification_LocalNotificationsSet", null));
        // One shown notification: 8 never matched a heard beacon and 9 was cancelled.
        assertEquals(1, shadowOf(manager).size());
    }

    /**
     * A repeat count of 1000 keeps the trigger firing on every pass the test waits for; a beacon
     * must pass both the category filter and the proximity filter.
     */
    private static BCTrigger trigger(String category, BCBeacon.BCProximity proximity) {
        BCTrigger trigger = new BCTrigger();
        trigger.setRepeatCount(1000);
        trigger.addFilter(BCEventFilter.filterByCategoriesNamed(Collections.singletonList(category)));
        trigger.addFilter(BCEventFilter.filterByProximity(proximity));
        return trigger;
    }

    /**
     * Builds a notification for the named category in site site1, titled with that name, whose tap
     * opens MainActivity; the category object carries only its name.
     */
    private static BCLocalNotification notification(int id, String category) {
        BCCategory fireIn = new BCCategory();
        fireIn.setName(category);
        BCSite site = ValteNorSDK.createEmptySite();
        site.setSiteID("site1");
        BCLocalNotification notification = new BCLocalNotification(id);
        notification.setFireInCategories(Collections.singletonList(fireIn));
        notification.setFireInSite(site);
        notification.setAlertContentTitle(category);
        notification.setContentIntent(new Intent(SdkHarness.app(), MainActivity.class));
        return notification;
    }

    /**
     * Keeps the beacons' order, so comparisons with singletonList fail on any extra or reordered
     * beacon.
     */
    private static List<String> serials(List<BCBeacon> beacons) {
        List<String> serials = new ArrayList<>();
        beacons.forEach(beacon -> serials.add(beacon.getSerialNumber()));
        return serials;
    }

    /**
     * Only enter, dwell, reenter and exit are recorded; the other methods are left empty.
     */
    private class ZoneEvents implements BCZoneMonitorCallback {
        @Override public void didEnterSite(BCSite site) { }
        @Override public void didExitSite(BCSite site) { }
        @Override public void inZone(BCZone zone, long seconds, long min, long max) { }
        @Override public void didRangeBeacons(List<? extends BCBeacon> beacons, BCZone zone) { }
        /**
         * seconds is part of the string, so dwell lobby 1 means a 1 s dwell in zone lobby.
         */
        @Override public void didDwellInZone(BCZone zone, Integer seconds) { seen.add("dwell " + zone.getIdentifier() + " " + seconds); }
        @Override public void didReenterZone(BCZone zone) { seen.add("reenter " + zone.getIdentifier()); }
        @Override public void didEnterZone(BCZone zone) { seen.add("enter " + zone.getIdentifier()); }
        @Override public void willResumeMonitoringInSite(BCSite site) { }
        @Override public void willSuspendMonitoringInSite(BCSite site, Date resumeAfter) { }
        @Override public void didExitZone(BCZone zone) { seen.add("exit " + zone.getIdentifier()); }
    }

    /**
     * Enter and exit are recorded by the lasso's beacon serial; the mapping is null, and returning
     * false from shouldBeginRedemptionRequest turns down any redemption request.
     */
    private class LassoEvents implements BCLassoManagerCallback {
        @Override public void didEnterLasso(BCLasso lasso) { seen.add("enter " + lasso.getBeacon().getSerialNumber()); }
        @Override public void didRangeLasso(BCLasso lasso) { }
        @Override public void didExitLasso(BCLasso lasso) { seen.add("exit " + lasso.getBeacon().getSerialNumber()); }
        @Override public Map<String, String> getMappingForLasso(BCLasso lasso) { return null; }
        @Override public boolean shouldBeginRedemptionRequest(BCLasso lasso) { return false; }
        @Override public void didLassoResponse(BCLasso lasso, Map<String, Object> params, BCError error) { }
    }
}
