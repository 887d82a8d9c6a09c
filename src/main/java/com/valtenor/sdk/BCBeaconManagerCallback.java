/*
 * Base class for the events BCBeaconManager delivers on the main thread. Every method has an empty
 * body, so an app overrides only the events it needs and the rest are ignored.
 */
package com.valtenor.sdk;

import java.net.URL;
import java.util.List;

public abstract class BCBeaconManagerCallback
{
    public void didRangeIBeacons(List<BCBeacon> beacons)
    {
    }

    public void didRangeEddystoneBeacons(List<BCBeacon> beacons)
    {
    }

    public void didRangeNewbornBeacons(List<BCBeacon> beacons)
    {
    }

    public void didRangeValteNorBeacons(List<BCBeacon> beacons)
    {
    }

    public void didDiscoverEddystoneURL(URL url)
    {
    }

    public void didEnterSite(BCSite site)
    {
    }

    public void didExitSite(BCSite site)
    {
    }

    public void didRangeBeacons(List<BCBeacon> beacons)
    {
    }

    /**
     * Overloaded with the beacon variant below; the site form receives site state reports and the
     * beacon form receives requestStateForBeacon answers.
     */
    public void didDetermineState(BCSite.BCSiteState siteState, BCSite targetSite)
    {
    }

    public void didDetermineState(BCBeacon.BCBeaconState beaconState, BCBeacon targetBeacon)
    {
    }

    public void didEnterBeacons(List<BCBeacon> beacons)
    {
    }

    public void didExitBeacons(List<BCBeacon> beacons)
    {
    }
}
