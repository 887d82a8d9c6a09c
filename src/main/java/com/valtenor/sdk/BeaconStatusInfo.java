package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * BeaconStatusInfo holds status info for beacons.
 */
class BeaconStatusInfo {
    /**
     * Whether the result is the final page of an app-wide beacon cache.
     */
    private boolean includingLatestForApp;
    /**
     * Whether the result holds beacon access summaries.
     */
    private boolean accessSummary;
    /**
     * Beacon ID
     */

    private String beaconId;

    /**
     * The type of identifier, see {@link BCBeaconUpdates.BCBeaconIdentifierType}.
     */
    private BCBeaconUpdates.BCBeaconIdentifierType identifierType;

    /**
     * The modified-since date the beacons were asked for, or null for a full fetch.
     */
    private Date modifiedAfter;

    /**
     * The site the beacons were asked for.
     */
    private String siteId;

    /**
     * Plain value holder: every field starts at its Java default (false, null, 0) until a setter
     * runs, and the getters do no checks.
     */
    private int httpStatusCode;

    /**
     * The list reference is stored and returned as given, so callers share the same list.
     */
    private List<BCBeaconInternal> beacons;

    /**
     * Whether the result answers a nearby-beacon request.
     */
    private boolean nearbyRequest;

    public boolean isIncludingLatestForApp() {
        return includingLatestForApp;
    }

    public void setIncludingLatestForApp(boolean includingLatestForApp) {
        this.includingLatestForApp = includingLatestForApp;
    }

    public boolean isAccessSummary() {
        return accessSummary;
    }

    public void setAccessSummary(boolean accessSummary) {
        this.accessSummary = accessSummary;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public void setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType identifierType) {
        this.identifierType = identifierType;
    }

    public BCBeaconUpdates.BCBeaconIdentifierType getIdentifierType() {
        return identifierType;
    }

    public Date getModifiedAfter() {
        return modifiedAfter;
    }

    public void setModifiedAfter(Date modifiedAfter) {
        this.modifiedAfter = modifiedAfter;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public List<BCBeaconInternal> getBeacons() {
        return beacons;
    }

    public void setBeacons(List<BCBeaconInternal> beacons) {
        this.beacons = beacons;
    }

    public void setNearbyRequest(boolean nearbyRequest) {
        this.nearbyRequest = nearbyRequest;
    }

    public boolean isNearbyRequest() {
        return nearbyRequest;
    }
}
