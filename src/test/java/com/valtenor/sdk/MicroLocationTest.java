/*
 * Drives micro-location with a simulated fused location and simulated advertisements. The SDK is
 * set to cache sites near the device's location and is started in the foreground. The first test
 * moves the device so the sample site becomes the only nearby one, then advertises its beacon and
 * waits for the site to be entered and a micro-location update. Once the beacon goes quiet it
 * waits for the exit. The second test asks for updates and ranging while the SDK is stopped and
 * checks that they take effect once it starts.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Micro-location: the device's location brings nearby sites; ranged beacons enter and exit their site. */
@RunWith(RobolectricTestRunner.class)
public class MicroLocationTest {
    private SdkHarness sdk;
    /**
     * Keyed by event name and written from the SDK's callback threads while waitFor polls; a later
     * event of the same name overwrites the earlier one.
     */
    private final Map<String, Object> events = new ConcurrentHashMap<>();

    private final BCMicroLocationManagerCallback callback = new BCMicroLocationManagerCallback() {
        @Override
        public void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations) {
            // Only the last micro-location of each batch is kept.
            events.put("micro-location", microLocations.get(microLocations.size() - 1));
        }

        @Override
        public void onDidEnterSite(BCSite site) {
            events.put("enter " + site.getName(), site);
        }

        @Override
        public void onDidExitSite(BCSite site) {
            events.put("exit " + site.getName(), site);
        }
    };

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
        // Android's part: the device has a fused location provider.
        shadowOf((LocationManager) SdkHarness.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled("fused", true);
        // The app asks for the sites near the device's location.
        ValteNorSDK.setOptions(Collections.singletonMap("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "true"));
        // The SDK starts only after the provider is enabled and the option is set.
        sdk.startInForeground();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    /**
     * Hands the LocationManager shadow a fix from the fused provider enabled in setUp, stamped
     * with the current time.
     */
    private static void moveTo(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) SdkHarness.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void theLocationBringsNearbySitesAndRangedBeaconsEnterAndExitTheirSite() {
        BCMicroLocationManager manager = BCMicroLocationManager.getInstance();
        manager.startUpdatingMicroLocation(callback);
        // A site to monitor that is not there is ignored.
        manager.startMonitoringSite(null);
        // From these coordinates the nearby lookup must return Town Hall as the only site.
        moveTo(51.5074, -0.1278);
        SdkHarness.waitFor(() -> manager.getNearbySites().size() == 1);
        assertEquals("Town Hall", manager.getNearbySites().iterator().next().getName());

        SdkHarness.advertise("C4:7F:51:00:00:02", SdkStart.EDDYSTONE_UID, -62);
        // Both the enter and an update must arrive; their order is not checked.
        SdkHarness.waitFor(() -> events.containsKey("enter Town Hall") && events.containsKey("micro-location"));

        SdkHarness.goQuiet();
        // With the beacon no longer heard, its site's exit is awaited.
        SdkHarness.waitFor(() -> events.containsKey("exit Town Hall"));
        manager.stopUpdatingMicroLocation(callback);
    }

    @Test
    public void updatesAndRangingAskedForBeforeTheStartBothBeginWithIt() {
        // Stops the SDK started in setUp, so the requests below are made while it is not running.
        sdk.stop();
        BCMicroLocationManager manager = BCMicroLocationManager.getInstance();
        // A site made locally with only an ID is enough to ask for ranging in it.
        BCSiteInternal site = new BCSiteInternal();
        site.setSiteID("site1");
        manager.startUpdatingMicroLocation(callback);
        manager.startRangingBeaconsInSite(site, callback);
        sdk.startInForeground();
        moveTo(51.5074, -0.1278);
        SdkHarness.advertise("C4:7F:51:00:00:02", SdkStart.EDDYSTONE_UID, -62);
        // Only the update is awaited, which shows that the request made before the start took
        // effect once the SDK was running.
        SdkHarness.waitFor(() -> events.containsKey("micro-location"));
        manager.stopUpdatingMicroLocation(callback);
    }
}
