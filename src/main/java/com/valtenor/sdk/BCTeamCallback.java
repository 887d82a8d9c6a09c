/*
 * Listener for the results of team API requests. It has one method for each kind of outcome:
 * loaded lists, a created object, a payload-free delete or update, or a BCError on failure.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Results of team api requests made through BCTeamApi.
 */
public interface BCTeamCallback {

    void onDidCreateApp(BCApp app);

    void onDidCreateCategories(List<BCCategory> categories);

    void onDidCreateCategory(BCCategory category);

    void onDidCreateSite(BCSite site);

    /**
     * The delete and update methods carry no payload. A caller that needs the removed or changed
     * item must keep its own reference to it.
     */
    void onDidDeleteApp();

    void onDidDeleteCategory();

    void onDidDeleteSite();

    void onDidFailWithError(BCError error);

    void onDidLoadAlerts(List<BCAlert> alerts);

    void onDidLoadApps(List<BCApp> apps);

    void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions);

    void onDidLoadBeacons(List<BCBeacon> beacons);

    void onDidLoadCategories(List<BCCategory> categories);

    void onDidLoadSites(List<BCSite> sites);

    void onDidLoadTeamInsights(BCTeamInsights teamInsights);

    void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites);

    void onDidLoadTeammates(List<BCPerson> people);

    void onDidSendTeamInvite(BCTeamInvite teamInvite);

    void onDidUpdateTeam();
}
