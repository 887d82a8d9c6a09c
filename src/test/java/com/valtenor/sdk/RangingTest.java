/*
 * Starts the SDK with FAST_SCANS and registers one callback. The callback files each ranged beacon
 * by serial number into maps for all beacons, iBeacons and Eddystones, and keeps the latest
 * Eddystone URL. Two tests drive ranging with advertisements or with scan results the app hands
 * in. Because the maps are keyed by serial number, hearing a beacon again replaces its entry, so
 * map sizes count distinct beacons. The other two tests check the accuracy sort and the API-record
 * merge directly on BCBeaconInternal objects.
 */
package com.valtenor.sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import static com.valtenor.sdk.BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/** Ranging: the sample's beacons heard by the scanner (or handed in by the app) reach the callback. */
@RunWith(RobolectricTestRunner.class)
public class RangingTest {
    /** Short scan windows (an app option), so a test hears each advertisement about once a second. */
    static final String[] FAST_SCANS = {"BC_OPTION_SCAN_TIME", "600", "BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", "200",
            ValteNorSDK.BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY, "false"};

    private SdkHarness sdk;
    /**
     * Concurrent maps, because the callback may write them from another thread while waitFor reads
     * them from the test thread.
     */
    private final Map<String, BCBeacon> ranged = new ConcurrentHashMap<>();
    private final Map<String, BCBeacon> iBeacons = new ConcurrentHashMap<>();
    private final Map<String, BCBeacon> eddystones = new ConcurrentHashMap<>();
    /**
     * volatile for the same reason: the URL is set by the callback and read by the polling test
     * thread.
     */
    private volatile URL url;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
        sdk.start(SdkHarness.TOKEN, FAST_SCANS);
        SdkHarness.waitFor(ValteNorSDKService::getIsRunning);
        // The callback field is set when the instance is built, so it exists before setUp
        // registers it.
        new BCBeaconManager().registerCallback(callback);
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    private final BCBeaconManagerCallback callback = new BCBeaconManagerCallback() {
        @Override
        public void didRangeBeacons(List<BCBeacon> beacons) {
            beacons.forEach(b -> ranged.put(b.getSerialNumber(), b));
        }

        @Override
        public void didRangeIBeacons(List<BCBeacon> beacons) {
            beacons.forEach(b -> iBeacons.put(b.getSerialNumber(), b));
        }

        @Override
        public void didRangeEddystoneBeacons(List<BCBeacon> beacons) {
            beacons.forEach(b -> eddystones.put(b.getSerialNumber(), b));
        }

        @Override
        public void didDiscoverEddystoneURL(URL discovered) {
            url = discovered;
        }
    };

    @Test
    public void syncedBeaconsRangeWithAProximityAndTheUrlFrameIsDiscovered() {
        SdkHarness.advertise("C4:7F:51:00:00:01", SdkStart.EDDYSTONE_URL, -60);
        SdkHarness.advertise("C4:7F:51:00:00:02", SdkStart.EDDYSTONE_UID, -62);
        SdkHarness.advertise("C4:7F:51:00:00:03", SdkStart.IBEACON, -58);
        // A UID frame cut short: the parser drops it, the others still range.
        SdkHarness.advertise("C4:7F:51:00:00:09", "0201060303AAFE0B16AAFE00EC61687109E602F5", -50);

        // Four addresses advertise, yet the wait is for two ranged beacons plus a discovered URL;
        // the cut-short frame adds no entry.
        SdkHarness.waitFor(() -> ranged.size() == 2 && url != null);
        assertEquals("https://example.com", url.toString());
        assertEquals("Main hall (iBeacon)", iBeacons.get("SAMPLE0003").getName());
        assertEquals("Registration desk (Eddystone-UID)", eddystones.get("SAMPLE0002").getName());
        // Each beacon is filed only in the map for its own kind.
        assertFalse(iBeacons.containsKey("SAMPLE0002") || eddystones.containsKey("SAMPLE0003"));
        for (BCBeacon beacon : ranged.values()) {
            assertNotEquals(BC_PROXIMITY_UNKNOWN, beacon.getProximity());
        }
    }

    @Test
    public void scanResultsHandedInByTheAppRangeLikeTheScannersOwn() {
        // The scan results are handed in again on every poll until SAMPLE0003 ranges; the
        // serial-number keys keep the repeats from adding entries.
        SdkHarness.waitFor(() -> {
            ValteNorSDK.onBLEScanResult("C4:7F:51:00:00:03", "hall", -58, SdkStart.IBEACON);
            // A device with only a name carries no beacon data and is dropped.
            ValteNorSDK.onBLEScanResult("C4:7F:51:00:00:08", "phone", -40, "020106060970686F6E65");
            return ranged.containsKey("SAMPLE0003");
        });
        // Only the iBeacon ranged; the named phone added no entry.
        assertEquals(1, ranged.size());
        assertNotEquals(BC_PROXIMITY_UNKNOWN, iBeacons.get("SAMPLE0003").getProximity());
    }

    @Test
    public void beaconsSortByAccuracyEitherWayWithUnknownAccuracyOnTheFarEnd() {
        List<BCBeaconInternal> beacons = new ArrayList<>();
        // -1.0 is the unknown accuracy, mixed in between the two known values 2.0 and 0.5.
        for (double accuracy : new double[]{2.0, -1.0, 0.5}) {
            BCBeaconInternal beacon = new BCBeaconInternal();
            beacon.setAccuracy(accuracy);
            beacons.add(beacon);
        }
        // Ascending gives 0.5, 2.0 and then -1.0, so -1.0 comes last instead of first as in a
        // plain numeric sort. Descending gives -1.0, 2.0, 0.5, so the unknown value again sits at
        // the far end.
        assertEquals(Arrays.asList(0.5, 2.0, -1.0), CollectionFilters.sortBeaconsByAccuracy(beacons, true)
                .stream().map(BCBeacon::getAccuracy).collect(Collectors.toList()));
        assertEquals(Arrays.asList(-1.0, 2.0, 0.5), CollectionFilters.sortBeaconsByAccuracy(beacons, false)
                .stream().map(BCBeacon::getAccuracy).collect(Collectors.toList()));
    }

    @Test
    public void aFullApiRecordMergedIntoACachedBeaconMarksItSynced() {
        BCBeaconInternal record = new BCBeaconInternal();
        record.setBeaconID("beacon-ibeacon");
        // A record with only an id and a creation date is enough for the merge to mark the cached
        // beacon synced.
        record.setCreatedAt(new Date());
        BCBeaconInternal cached = new BCBeaconInternal();
        cached.copyApiPropertiesFromBeacon(record);
        assertEquals(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED, cached.getSyncStatus());
    }
}
