package com.valtenor.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SDK's example, run as the README says: starts the SDK as an app does against the stand-in
 * API, feeds three advertisements of the sample's beacons through Robolectric's Bluetooth LE
 * scanner and prints the SDK status and what the beacon manager's callback receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStart {
    static final String EDDYSTONE_URL = "0201060303AAFE0E16AAFE10EC036578616D706C6507";
    static final String EDDYSTONE_UID = "0201060303AAFE1716AAFE00EC61687109E602F514C96D0000000000020000";
    static final String IBEACON = "0201061AFF4C00021561687109905F443691F8E602F514C96D00640003C5";

    @Test
    public void start() throws Exception {
        SdkHarness sdk = new SdkHarness();
        sdk.start(SdkHarness.TOKEN);
        // Waits until the service reports running, so the status printed next belongs to a started
        // SDK.
        SdkHarness.waitFor(ValteNorSDKService::getIsRunning);
        System.out.println("== status: " + ValteNorSDK.getStatus() + ", token "
                + ValteNorSDK.getAppTokenVerificationStatus());

        // Holds distinct serial numbers and discovered URLs; the wait below ends at three entries,
        // and a beacon ranged again neither counts twice nor prints again.
        Set<String> seen = new HashSet<>();
        BCBeaconManager beaconManager = new BCBeaconManager();
        beaconManager.registerCallback(new BCBeaconManagerCallback() {
            @Override
            public void didRangeBeacons(List<BCBeacon> beacons) {
                for (BCBeacon beacon : beacons) {
                    if (seen.add(beacon.getSerialNumber())) {
                        System.out.println("== didRangeBeacons: " + beacon.getName() + ", " + beacon.getProximity());
                    }
                }
            }

            @Override
            public void didEnterBeacons(List<BCBeacon> beacons) {
                // Entry is printed for every report, unlike ranging, which is filtered through
                // seen.
                beacons.forEach(b -> System.out.println("== didEnterBeacons: " + b.getName()));
            }

            @Override
            public void didDiscoverEddystoneURL(URL url) {
                // A URL counts as one entry of seen, alongside the ranged beacons' serial numbers.
                seen.add(url.toString());
                System.out.println("== didDiscoverEddystoneURL: " + url);
            }

            @Override
            public void didEnterSite(BCSite site) {
                System.out.println("== didEnterSite: " + site.getName());
            }
        });

        SdkHarness.advertise("C4:7F:51:00:00:01", EDDYSTONE_URL, -60);
        SdkHarness.advertise("C4:7F:51:00:00:02", EDDYSTONE_UID, -62);
        SdkHarness.advertise("C4:7F:51:00:00:03", IBEACON, -58);
        // The scanner hears them in its next scan window; they range once the API has synced them.
        SdkHarness.waitFor(() -> seen.size() == 3);

        System.out.println("== status: " + ValteNorSDK.getStatus());
        sdk.close();
    }
}
