/*
 * Starts the SDK with fast scans and registers one app-managed region by UUID. It checks that a
 * region without a UUID is refused, and that the SDK's own region sync caches the sample team's
 * region next to it. Two devices are then advertised, and only one beacon may end up cached, under
 * the key LOBBY_UUID:7:1. Stopping the region empties the monitored list.
 */
package com.valtenor.sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** App-managed beacon regions: started, listed, stopped; a new beacon is cached only inside one. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRegionTest {
    private static final String LOBBY_UUID = "0A1B2C3D-4E5F-4061-8293-A4B5C6D7E8F9";
    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
        sdk.start(SdkHarness.TOKEN, RangingTest.FAST_SCANS);
        // Region calls in the test are made only after the service reports it is running.
        SdkHarness.waitFor(ValteNorSDKService::getIsRunning);
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    private static boolean isCached(BCBeaconRegionManager regionManager, String identifier) {
        // identifier.equals is used so that a region whose identifier is null counts as a miss
        // rather than an error.
        return regionManager.getCachedBeaconRegions().stream().anyMatch(region -> identifier.equals(region.getIdentifier()));
    }

    @Test
    public void anAppManagedRegionLetsItsNewBeaconsBeCachedUntilItIsStopped() {
        BCBeaconManager beaconManager = new BCBeaconManager();
        // The empty callback is registered before monitoring starts; the test reads the managers'
        // state directly instead of listening.
        beaconManager.registerCallback(new BCBeaconManagerCallback() { });
        BCBeaconRegion lobby = new BCBeaconRegion(LOBBY_UUID, "lobby");
        beaconManager.startMonitoringBeaconRegion(lobby);
        // A region without a proximity UUID is refused.
        beaconManager.startMonitoringBeaconRegion(new BCBeaconRegion(null, "nowhere"));
        List<BCBeaconRegion> regions = beaconManager.getMonitoredBeaconRegions();
        assertEquals(1, regions.size());
        assertEquals("lobby", regions.get(0).getIdentifier());
        // The SDK's region sync caches the sample team's region beside it.
        BCBeaconRegionManager regionManager = ServiceLocator.getInstance().getBeaconRegionManager();
        // The sync runs on its own schedule, so the test waits for town-hall before checking that
        // lobby is still cached beside it.
        SdkHarness.waitFor(() -> isCached(regionManager, "town-hall"));
        assertTrue(isCached(regionManager, "lobby"));

        SdkHarness.advertise("C4:7F:51:00:00:11", "0201061AFF4C0002150A1B2C3D4E5F40618293A4B5C6D7E8F900070001C5", -60);
        SdkHarness.advertise("C4:7F:51:00:00:12", "0201061AFF4C0002151A1B2C3D4E5F40618293A4B5C6D7E8F900070001C5", -60);
        BeaconManagerInternal cache = ServiceLocator.getInstance().getBeaconManagerInternal();
        SdkHarness.waitFor(() -> cache.getBeaconByIBeaconKey(LOBBY_UUID + ":7:1") != null);
        // Heard again in a later scan window, where the other beacon was heard as well.
        Date first = cache.getBeaconByIBeaconKey(LOBBY_UUID + ":7:1").getLastDiscoveredAt();
        // Waiting for a later discovery time makes sure the cache is counted after a scan window
        // that heard both devices, not right after the first hit.
        SdkHarness.waitFor(() -> cache.getBeaconByIBeaconKey(LOBBY_UUID + ":7:1").getLastDiscoveredAt().after(first));
        // One entry means the second device was heard but not cached.
        assertEquals(1, cache.getCachedBeacons().size());

        beaconManager.stopMonitoringBeaconRegion(lobby);
        assertTrue(beaconManager.getMonitoredBeaconRegions().isEmpty());
    }
}
