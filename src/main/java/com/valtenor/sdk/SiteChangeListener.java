package com.valtenor.sdk;

import java.util.List;

/**
 * Reports a site entered or exited, and sites added or restored in batches.
 */
interface SiteChangeListener {
    void onSiteEntered(BCSiteInternal site);

    void onSitesAdded(List<BCSiteInternal> sitesAddedList);

    void onSiteExited(BCSiteInternal site);

    void onSitesRestored(List<BCSiteInternal> sitesRestored);
}
