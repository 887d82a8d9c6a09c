package com.valtenor.sdk;

import java.util.List;

/**
 * Pairs the HTTP status of a region request with its list of regions. The lists are stored and
 * returned as given.
 */
class RegionBatch {
    private int httpStatusCode;
    private List<BCBeaconRegion> regions;

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public List<BCBeaconRegion> getRegions() {
        return regions;
    }

    public void setRegions(List<BCBeaconRegion> regions) {
        this.regions = regions;
    }
}
