/*
 * Tests presence through BCBeaconManager callbacks. Each callback writes a keyed entry into a
 * concurrent map. The tests advertise sample beacons, wait for enter keys, make the device quiet
 * and wait for exit keys. Visit uploads are checked by reading what the API received, including an
 * upload that only succeeds after the network comes back. State requests are answered through the
 * two didDetermineState callbacks.
 */
package com.valtenor.sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;

/** Presence: beacons and sites entered when first ranged and exited after their beacons go quiet. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private SdkHarness sdk;
    /**
     * Keys name the event, such as enter SAMPLE0003 or state site1; state keys hold the state's
     * name and all others an empty string.
     */
    private final Map<String, String> events = new ConcurrentHashMap<>();
    private final BCBeaconManager beaconManager = new BCBeaconManager();
    /**
     * volatile because the callback thread writes these while the test thread polls them.
     */
    private volatile BCSite site;
    private volatile BCBeacon beacon;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
        sdk.startInForeground();
        // Registered in setUp, so every test's advertisements are reported to this callback.
        beaconManager.registerCallback(callback);
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    private final BCBeaconManagerCallback callback = new BCBeaconManagerCallback() {
        @Override
        public void didEnterBeacons(List<BCBeacon> beacons) {
            beacons.forEach(b -> events.put("enter " + b.getSerialNumber(), ""));
            // Keeps the first beacon of the latest batch for the state request in the site test.
            beacon = beacons.get(0);
        }

        @Override
        public void didExitBeacons(List<BCBeacon> beacons) {
            beacons.forEach(b -> events.put("exit " + b.getSerialNumber(), ""));
        }

        @Override
        public void didEnterSite(BCSite site) {
            events.put("enter " + site.getName(), "");
            // Qualified with PresenceTest.this because the parameter named site hides the field.
            PresenceTest.this.site = site;
        }

        @Override
        public void didExitSite(BCSite site) {
            events.put("exit " + site.getName(), "");
        }

        @Override
        public void didDetermineState(BCSite.BCSiteState state, BCSite site) {
            // Site state is keyed by site ID and beacon state by serial number, so state site1 and
            // state SAMPLE0002 can both be present.
            events.put("state " + site.getSiteID(), state.name());
        }

        @Override
        public void didDetermineState(BCBeacon.BCBeaconState state, BCBeacon beacon) {
            events.put("state " + beacon.getSerialNumber(), state.name());
        }
    };

    @Test
    public void aBeaconIsEnteredWhenFirstRangedAndItsVisitUploadedAfterItGoesQuiet() {
        SdkHarness.advertise("C4:7F:51:00:00:03", SdkStart.IBEACON, -58);
        // A beacon the API does not know (minor 4) is refused by the nearby lookup: no visit.
        SdkHarness.advertise("C4:7F:51:00:00:04", "0201061AFF4C00021561687109905F443691F8E602F514C96D00640004C5", -58);
        SdkHarness.waitFor(() -> events.containsKey("enter SAMPLE0003"));

        SdkHarness.goQuiet();
        SdkHarness.waitFor(() -> events.containsKey("exit SAMPLE0003"));
        SdkHarness.waitFor(() -> SdkHarness.api("beaconvisits").contains("\"serialNumber\":\"SAMPLE0003\""));
        // Counts visits by splitting on beaconVisitID: n occurrences give n + 1 pieces, so one
        // uploaded visit gives 2 − 1 = 1, showing the unknown beacon added none.
        assertEquals(1, SdkHarness.api("beaconvisits").split("beaconVisitID").length - 1);
    }

    @Test
    public void aVisitWhoseUploadFailsIsUploadedWhenTheNetworkIsBack() throws Exception {
        SdkHarness.advertise("C4:7F:51:00:00:03", SdkStart.IBEACON, -58);
        SdkHarness.waitFor(() -> events.containsKey("enter SAMPLE0003"));

        SdkHarness.networkDown();
        SdkHarness.goQuiet();
        SdkHarness.waitFor(() -> events.containsKey("exit SAMPLE0003"));
        // The visit's upload is tried, and fails, while the network is down.
        long tried = System.currentTimeMillis() + 3000;
        SdkHarness.waitFor(() -> System.currentTimeMillis() > tried);

        // No new sighting follows, so the visit that arrives next must be the one kept from
        // before.
        SdkHarness.networkBack();
        SdkHarness.waitFor(() -> SdkHarness.api("beaconvisits").contains("\"serialNumber\":\"SAMPLE0003\""));
    }

    @Test
    public void aSiteIsEnteredAndExitedWithItsBeaconsAndReportsItsState() {
        SdkHarness.advertise("C4:7F:51:00:00:02", SdkStart.EDDYSTONE_UID, -62);
        // Both fields come from the callbacks, so the requests below use the objects the SDK
        // handed out.
        SdkHarness.waitFor(() -> site != null && beacon != null);
        beaconManager.requestStateForSite(site);
        beaconManager.requestStateForBeacon(beacon);
        // A beacon the SDK does not know is in an unknown state.
        BCBeaconInternal unknown = new BCBeaconInternal();
        unknown.setSerialNumber("NOSUCHBEACON");
        beaconManager.requestStateForBeacon(unknown);
        // The wait covers the site and the unknown beacon; SAMPLE0002's state is asserted without
        // a wait of its own.
        SdkHarness.waitFor(() -> events.containsKey("state site1") && events.containsKey("state NOSUCHBEACON"));
        assertEquals("BC_SITE_STATE_INSIDE", events.get("state site1"));
        assertEquals("BC_BEACON_STATE_INSIDE", events.get("state SAMPLE0002"));
        assertEquals("BC_BEACON_STATE_UNKNOWN", events.get("state NOSUCHBEACON"));

        SdkHarness.goQuiet();
        SdkHarness.waitFor(() -> events.containsKey("exit Town Hall"));
        beaconManager.requestStateForSite(site);
        // A fresh answer replaces the site1 entry, so the wait watches its value rather than the
        // key.
        SdkHarness.waitFor(() -> "BC_SITE_STATE_OUTSIDE".equals(events.get("state site1")));
    }

}
