package com.valtenor.sdk;

import java.util.List;

/**
 * Pairs a region type code with its list of regions. The lists are stored and returned as given.
 */
class RegionBatch {
    private int regionType;
    private List<BCBeaconRegion> regions;

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }

    public List<BCBeaconRegion> getRegions() {
        return regions;
    }

    public void setRegions(List<BCBeaconRegion> regions) {
        this.regions = regions;
    }
}
