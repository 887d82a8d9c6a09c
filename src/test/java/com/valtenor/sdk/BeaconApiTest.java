/*
 * Exercises one beacon's cloud calls through the sample app's beacon list. beacon looks a sample
 * beacon up by ID in a fresh load. Each test makes calls on it and awaits the matching callback.
 * Requests for a beacon, site or version the API does not have must fail with 404. Changes are
 * checked by reading the beacon back with getLatestBeacon, and array results by their first entry.
 */
package com.valtenor.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A beacon's cloud-API calls, and the error a beacon unknown to the API gets for each kind of request. */
@RunWith(RobolectricTestRunner.class)
public class BeaconApiTest extends CloudApiTestBase {

    /**
     * Each call loads the app's beacons again and scans them in order; an ID missing from the list
     * fails the test with that ID as the message.
     */
    private BCBeacon beacon(String id) {
        app().getBeacons(false, calls);
        for (BCBeacon beacon : calls.<List<BCBeacon>>await("onDidLoadBeacons")) {
            if (beacon.getBeaconID().equals(id)) {
                return beacon;
            }
        }
        throw new AssertionError(id);
    }

    /**
     * An empty beacon carrying only an ID the API has no entry for, used to draw a 404.
     */
    private static BCBeacon unknownBeacon() {
        BCBeacon beacon = ValteNorSDK.createEmptyBeacon();
        beacon.setBeaconID("no-such-beacon");
        return beacon;
    }

    @Test
    public void updateRefreshAndLatest() {
        BCBeacon beacon = beacon("beacon-url");
        beacon.setName("Front door");
        // The beacon passes itself as the update, so the name just set is what is sent.
        beacon.updateBeacon(beacon, calls);
        calls.await("onDidUpdateBeacon");
        beacon.getLatestBeacon(calls);
        // Reading the beacon back checks that the new name was stored, not only set on the local
        // object.
        assertEquals("Front door", calls.<BCBeacon>await("onDidGetLatestBeacon").getName());
        beacon.refreshBeacon(calls);
        calls.await("onDidRefreshBeacon");

        BCBeacon unknown = unknownBeacon();
        unknown.updateBeacon(unknown, calls);
        assertEquals(404, calls.error());
    }

    @Test
    public void moveToATeam() {
        BCTeam team = new BCTeam();
        team.setName("Other team");
        logIn("sample-password").createTeam(team, calls);
        BCTeam other = calls.await("onDidCreateTeam");

        BCBeacon beacon = beacon("beacon-ibeacon");
        // The empty site moves the beacon into the team without a site, as the null site ID below
        // confirms; the move completes through onDidRefreshBeacon.
        beacon.moveBeaconToTeam(other, ValteNorSDK.createEmptySite(), false, calls);
        calls.await("onDidRefreshBeacon");
        beacon.getLatestBeacon(calls);
        BCBeacon moved = calls.await("onDidGetLatestBeacon");
        assertEquals(other.getTeamID(), moved.getTeamID());
        assertNull(moved.getSiteID());

        BCSite unknownSite = ValteNorSDK.createEmptySite();
        unknownSite.setSiteID("no-such-site");
        // The same move with a site ID the API lacks is refused with 404.
        beacon.moveBeaconToTeam(other, unknownSite, false, calls);
        assertEquals(404, calls.error());
    }

    @Test
    public void versions() {
        BCBeacon beacon = beacon("beacon-url");
        beacon.getBeaconVersion(1, calls);
        assertEquals("1.0", calls.<BCBeaconVersion>await("onDidGetBeaconVersion").getFirmwareVersion());
        beacon.getLatestBeaconVersion(calls);
        assertEquals(Integer.valueOf(2), calls.<BCBeaconVersion>await("onDidGetLatestBeaconVersion").getVersion());

        // Version 9 is not among the beacon's versions, so the lookup fails with 404.
        beacon.getBeaconVersion(9, calls);
        assertEquals(404, calls.error());
    }

    @Test
    public void modesLoudnessesTargetSpeedsAndTeamRegions() {
        BCBeacon beacon = beacon("beacon-url");
        // The null second argument goes to each array call as is; only the first entry of each
        // result is checked.
        beacon.getBeaconModesFromApi(calls, null);
        assertEquals("eddystone", calls.<BCBeaconMode[]>await("onDidGetBeaconModes")[0].getName());
        beacon.getBeaconLoudnessesFromApi(calls, null);
        assertEquals(3, calls.<BCBeaconLoudness[]>await("onDidGetBeaconLoudnesses")[0].getLevel());
        beacon.getBeaconTargetSpeedsFromApi(calls, null);
        assertEquals(100, calls.<BCTargetSpeed[]>await("onDidGetTargetSpeeds")[0].getMilliseconds());
        beacon.getBeaconRegionsInTeamFromApi(calls);
        assertEquals("Town Hall", calls.<BCBeaconRegion[]>await("onDidGetBeaconRegions")[0].getName());
    }
}
