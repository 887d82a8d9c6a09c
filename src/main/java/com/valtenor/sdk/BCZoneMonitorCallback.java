package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * Receives the zone and site events of a {@link BCZoneMonitor}. The monitor holds it weakly, so the
 * caller must keep a reference.
 */
public interface BCZoneMonitorCallback {
    /**
     * @param site the site that was entered
     */
    void didEnterSite(BCSite site);

    /**
     * @param site the site that was exited
     */
    void didExitSite(BCSite site);

    /**
     * Called once per entry when the time spent in the zone falls inside the site's configured
     * range.
     *
     * @param zone the zone
     * @param secondsInZone seconds since the in-zone clock started
     * @param rangeMinSeconds start of the configured range, in seconds
     * @param rangeMaxSeconds end of the configured range, in seconds
     */
    void inZone(BCZone zone, long secondsInZone, long rangeMinSeconds, long rangeMaxSeconds);

    /**
     * @param beacons the beacons of the zone ranged in this pass
     * @param zone the zone
     */
    void didRangeBeacons(List<? extends BCBeacon> beacons, BCZone zone);

    /**
     * @param zone the zone
     * @param dwellTimeSeconds the site's configured dwell time, in seconds
     */
    void didDwellInZone(BCZone zone, Integer dwellTimeSeconds);

    /**
     * @param zone the zone entered again after an exit
     */
    void didReenterZone(BCZone zone);

    /**
     * @param zone the zone entered for the first time
     */
    void didEnterZone(BCZone zone);

    /**
     * @param site the site whose zone monitoring resumes
     */
    void willResumeMonitoringInSite(BCSite site);

    /**
     * @param site the site whose zone monitoring is suspended
     * @param resumeAfter when monitoring may resume
     */
    void willSuspendMonitoringInSite(BCSite site, Date resumeAfter);

    /**
     * @param zone the zone all of whose beacons were reported exited
     */
    void didExitZone(BCZone zone);
}
