package com.valtenor.sdk;

import java.util.List;

/**
 * Every method is a no-op, so subclasses override only the events they need. BCMicroLocationManager
 * holds its callbacks as weak keys, so the app must keep its own reference to the callback.
 */
@Deprecated
public abstract class BCMicroLocationManagerCallback
{
    /**
     * An event with no override is dropped without error.
     */
    public void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations)
    {
    }

    public void onDidEnterSite(BCSite site)
    {
    }

    public void onDidExitSite(BCSite site)
    {
    }

    /**
     * The site comes first. Beacons arrive as BCBeaconInternal.
     */
    public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeaconInternal> beacons)
    {
    }

    public void onDidUpdateNearbySites(List<BCSite> sites)
    {
    }

    public void didBeginVisitForBeaconsWithSerialNumbers(List<String> serialNumbers)
    {
    }

    public void didEndVisitForBeaconsWithSerialNumbers(List<String> serialNumbers)
    {
    }
}
