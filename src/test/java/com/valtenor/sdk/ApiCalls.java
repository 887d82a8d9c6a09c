/*
 * Records SDK callbacks in one map keyed by callback name, so a test can start a cloud-API call
 * and then block in await until that callback or an error has been recorded. Every callback method
 * stores its argument through record. await polls through SdkHarness.waitFor and removes the entry
 * it returns, so the same callback can be awaited again for a later call. error awaits
 * onDidFailWithError and reads its status code. A recorded error that nobody awaits makes the next
 * await of any other name fail at once.
 */
package com.valtenor.sdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An app's callback object for every cloud-API call: records each call by method name with its
 * argument, for the tests to wait on. Made as an anonymous class (new ApiCalls() {}), as apps make
 * their callbacks, or as a named one that holds what it shows, as an app's screen does.
 */
abstract class ApiCalls implements BCAccountManagerCallback, BCPersonCallback, BCTeamCallback, BCAppCallback,
        BCSiteCallback, BCCategoryCallback, BCBeaconCallback {
    /**
     * Marks a callback that ran with no argument or a null one, because ConcurrentHashMap refuses
     * null values and containsKey must still see that the callback ran.
     */
    private static final Object NONE = new Object();
    /**
     * Written by whichever thread delivers callbacks and read and emptied by the test thread,
     * hence the concurrent map.
     */
    private final Map<String, Object> seen = new ConcurrentHashMap<>();

    private void record(String name, Object argument) {
        // A second call of the same callback before it is awaited overwrites the first argument,
        // so await returns only the latest.
        seen.put(name, argument == null ? NONE : argument);
    }

    /** Waits for the named callback and returns its argument (null if it had none). */
    @SuppressWarnings("unchecked")
    <T> T await(String name) {
        // An error ends the wait early unless the error itself is the one awaited, so a failing
        // call surfaces at once instead of waiting for a success that never comes.
        SdkHarness.waitFor(() -> seen.containsKey(name) || seen.containsKey("onDidFailWithError") && !name.equals("onDidFailWithError"));
        // If both the callback and an error were recorded, the callback wins and the error stays
        // in the map for a later await.
        if (!seen.containsKey(name)) {
            // Removing the error reports it and also clears it, so the next await starts without
            // it.
            throw new AssertionError(name + " expected, got error " + seen.remove("onDidFailWithError"));
        }
        Object value = seen.remove(name);
        // NONE turns back into null; the cast is unchecked, so a wrong type argument only fails
        // where the caller uses the result.
        return value == NONE ? null : (T) value;
    }

    /** Waits for onDidFailWithError and returns its status code. */
    int error() {
        // Here only the error ends the wait; a success callback that arrives instead stays
        // recorded for a later await.
        return this.<BCError>await("onDidFailWithError").getStatusCode();
    }

    /**
     * Each override records under its own method name, which is the exact string the tests pass to
     * await.
     */
    @Override public void onDidCreateApp(BCApp app) { record("onDidCreateApp", app); }
    @Override public void onDidCreateCategories(List<BCCategory> categories) { record("onDidCreateCategories", categories); }
    @Override public void onDidCreateCategory(BCCategory category) { record("onDidCreateCategory", category); }
    @Override public void onDidCreateSite(BCSite site) { record("onDidCreateSite", site); }
    @Override public void onDidDeleteApp() { record("onDidDeleteApp", null); }
    @Override public void onDidDeleteCategory() { record("onDidDeleteCategory", null); }
    @Override public void onDidDeleteSite() { record("onDidDeleteSite", null); }
    @Override public void onDidFailWithError(BCError error) { record("onDidFailWithError", error); }
    @Override public void onDidLoadAlerts(List<BCAlert> alerts) { record("onDidLoadAlerts", alerts); }
    @Override public void onDidLoadApps(List<BCApp> apps) { record("onDidLoadApps", apps); }
    @Override public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions) { record("onDidLoadBeaconRegions", beaconRegions); }
    @Override public void onDidLoadBeacons(List<BCBeacon> beacons) { record("onDidLoadBeacons", beacons); }
    @Override public void onDidLoadCategories(List<BCCategory> categories) { record("onDidLoadCategories", categories); }
    @Override public void onDidLoadSites(List<BCSite> sites) { record("onDidLoadSites", sites); }
    @Override public void onDidLoadTeamInsights(BCTeamInsights teamInsights) { record("onDidLoadTeamInsights", teamInsights); }
    @Override public void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites) { record("onDidLoadTeamInvites", teamInvites); }
    @Override public void onDidLoadTeammates(List<BCPerson> people) { record("onDidLoadTeammates", people); }
    @Override public void onDidSendTeamInvite(BCTeamInvite teamInvite) { record("onDidSendTeamInvite", teamInvite); }
    @Override public void onDidUpdateTeam() { record("onDidUpdateTeam", null); }
    @Override public void onDidUpdateApp() { record("onDidUpdateApp", null); }
    @Override public void onDidGetAppToken(String appToken) { record("onDidGetAppToken", appToken); }
    @Override public void onDidLoadAppInsights(BCAppInsights appInsights) { record("onDidLoadAppInsights", appInsights); }
    @Override public void onDidUpdateSite() { record("onDidUpdateSite", null); }
    @Override public void onDidSwitchToTeam(BCSite site) { record("onDidSwitchToTeam", site); }
    @Override public void onDidLoadSiteInsights(BCSiteInsights siteInsights) { record("onDidLoadSiteInsights", siteInsights); }
    @Override public void onDidUpdateCategory() { record("onDidUpdateCategory", null); }
    @Override public void onDidLoadCategoryInsights(BCCategoryInsights categoryInsights) { record("onDidLoadCategoryInsights", categoryInsights); }
    @Override public void onDidRefreshBeacon() { record("onDidRefreshBeacon", null); }
    @Override public void onDidUpdateBeacon() { record("onDidUpdateBeacon", null); }
    @Override public void onDidConfirmBeaconVersion() { record("onDidConfirmBeaconVersion", null); }
    @Override public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) { record("onDidGetTargetSpeeds", targetSpeeds); }
    @Override public void onDidGetBeaconModes(BCBeaconMode[] beaconModes) { record("onDidGetBeaconModes", beaconModes); }
    @Override public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses) { record("onDidGetBeaconLoudnesses", beaconLoudnesses); }
    @Override public void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions) { record("onDidGetBeaconRegions", beaconRegions); }
    @Override public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) { record("onDidGetBeaconVersion", beaconVersion); }
    @Override public void onDidGetLatestBeacon(BCBeacon beacon) { record("onDidGetLatestBeacon", beacon); }
    @Override public void onDidGetLatestBeaconVersion(BCBeaconVersion latestBeaconVersion) { record("onDidGetLatestBeaconVersion", latestBeaconVersion); }
    @Override public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) { record("onDidLoadBeaconInsights", beaconInsights); }
    @Override public void onDidLoadTeams(List<BCTeam> teams) { record("onDidLoadTeams", teams); }
    @Override public void onDidCreateTeam(BCTeam team) { record("onDidCreateTeam", team); }
    @Override public void onDidDeleteTeam() { record("onDidDeleteTeam", null); }
    @Override public void onDidVerifyApp(BCApp app) { record("onDidVerifyApp", app); }
    @Override public void onDidLogInPerson(BCPerson person) { record("onDidLogInPerson", person); }
    @Override public void onDidLogOff() { record("onDidLogOff", null); }
}
