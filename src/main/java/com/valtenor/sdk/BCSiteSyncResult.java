/*
 * Holds the outcome of one site sync: the site ID and modified-after date it was made for, whether
 * the latest data for the app was included, the HTTP status, and the sites returned. Fields are
 * plain, with no locking, unlike the site classes.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

public class BCSiteSyncResult {

    private boolean mIsIncludingLatestForApp = false;

    private String mSiteID;

    private Date mModifiedAfter;

    /**
     * Stays -1 until setHttpStatusCode records a response status.
     */
    private int mHttpStatusCode = -1;

    private List<BCSiteInternal> mSites;

    public BCSiteSyncResult() {
    }

    public boolean isIncludingLatestForApp() {
        return mIsIncludingLatestForApp;
    }

    public void setIsIncludeLatestForApp(boolean isIncludeLatestForApp) {
        mIsIncludingLatestForApp = isIncludeLatestForApp;
    }

    public String getSiteID() {
        return mSiteID;
    }

    public void setSiteID(String siteID) {
        mSiteID = siteID;
    }

    public Date getModifiedAfter() {
        return mModifiedAfter;
    }

    public void setModifiedAfter(Date modifiedAfter) {
        mModifiedAfter = modifiedAfter;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        mHttpStatusCode = httpStatusCode;
    }

    public List<BCSiteInternal> getSites() {
        return mSites;
    }

    public void setSites(List<BCSiteInternal> sites) {
        mSites = sites;
    }

}
