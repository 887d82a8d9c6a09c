package com.valtenor.sdk;

import android.location.Location;

import java.util.List;
import java.util.Map;

/**
 * Receives site and location changes. The sitesBeaconMap passed to onSitesRanged maps
 * string keys to beacon lists.
 */
interface SiteListener {
    void onLocationChanged(final Location location);

    void onSiteStateChanged(BCSite.BCSiteState siteState, BCSite site);

    void onSiteExited(BCSiteInternal site);

    void onSitesSynced(List<BCSiteInternal> syncedSites);

    void onSitesRanged(List<BCSiteInternal> siteList, Map<String, List<BCBeaconInternal>> sitesBeaconMap);

    void onSiteEntered(BCSiteInternal site);

    void onBeaconVisitsEnded(List<String> serialNumbers);

    void onSitesCached(List<BCSiteInternal> cachedSites);

    void onBeaconVisitsBegan(List<String> serialNumbers);
}
