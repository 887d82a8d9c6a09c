package com.valtenor.sdk;

import java.util.List;

/**
 * Results of site api requests made through BCSiteApi.
 */
public interface BCSiteCallback {

    void onDidUpdateSite();

    void onDidLoadCategories(List<BCCategory> categories);

    void onDidLoadBeacons(List<BCBeacon> beacons);

    void onDidSwitchToTeam(BCSite site);

    void onDidLoadSiteInsights(BCSiteInsights siteInsights);

    /**
     * The single failure path for every site request made with this callback.
     */
    void onDidFailWithError(BCError error);
}
