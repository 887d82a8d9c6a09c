package com.valtenor.sdk;

import android.location.Location;

import java.util.List;
import java.util.Map;

/**
 * Receives site and location changes. The sitesBeaconMap passed to onSitesAndBeaconsLoaded maps
 * string keys to beacon lists.
 */
interface SiteListener {
    void onLocationChanged(final Location location);

    void onSiteStateChanged(BCSite.BCSiteState siteState, BCSite site);

    void onSiteExited(BCSiteInternal site);

    void onSitesLoaded(List<BCSiteInternal> loadedSiteList);

    void onSitesAndBeaconsLoaded(List<BCSiteInternal> siteList, Map<String, List<BCBeaconInternal>> sitesBeaconMap);

    void onSiteEntered(BCSiteInternal site);

    void onSiteIdsRemoved(List<String> siteIdList);

    void onSitesSynced(List<BCSiteInternal> siteList);

    void onSiteIdsSynced(List<String> siteIdList);
}
