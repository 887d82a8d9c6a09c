package com.valtenor.sdk;

import java.util.List;

/**
 * Reports sites added or deleted, either one at a time or in batches.
 */
interface SiteChangeListener {
    void onSiteAdded(BCSiteInternal siteAdded);

    void onSitesAdded(List<BCSiteInternal> sitesAddedList);

    void onSiteDeleted(BCSiteInternal siteDeleted);

    void onSitesDeleted(List<BCSiteInternal> sitesDeletedList);
}
