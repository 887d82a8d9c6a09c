/*
 * Records the monitoring and ranging lifecycle of one site: two flags, the inside or outside
 * state, a timestamp for each transition and the most recently ranged beacons. Calls only set
 * flags and overwrite dates; nothing here talks to a scanner. Ranging implies monitoring, so
 * starting ranging starts monitoring first, and stopping monitoring stops ranging first.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This class monitors the site activities.
 */
class BCSiteActivityMonitor {
    private static final String TAG = "BCSiteActivityMonitor";

    private String mSiteID;
    private boolean mIsMonitoringSite;

    public String getSiteID() {
        return mSiteID;
    }

    public boolean isMonitoringSite() {
        return mIsMonitoringSite;
    }

    public boolean isRangingBeacons() {
        return mIsRangingBeacons;
    }

    public BCSite.BCSiteState getSiteState() {
        return mSiteState;
    }

    public Date getStartedMonitoringSiteAt() {
        return mStartedMonitoringSiteAt;
    }

    public Date getStoppedMonitoringSiteAt() {
        return mStoppedMonitoringSiteAt;
    }

    public Date getStartedRangingBeaconsAt() {
        return mStartedRangingBeaconsAt;
    }

    public Date getStoppedRangingBeaconsAt() {
        return mStoppedRangingBeaconsAt;
    }

    public Date getExitedSiteAt() {
        return mExitedSiteAt;
    }

    public Date getEnteredSiteAt() {
        return mEnteredSiteAt;
    }

    public Date getLastRangedBeaconsAt() {
        return mLastRangedBeaconsAt;
    }

    public Date getLastRangedAndFoundBeaconsAt() {
        return mLastRangedAndFoundBeaconsAt;
    }

    public List<BCBeaconInternal> getLastRangedBeacons() {
        return mLastRangedBeacons;
    }

    private boolean mIsRangingBeacons;
    private BCSite.BCSiteState mSiteState;

    private Date mStartedMonitoringSiteAt;
    private Date mStoppedMonitoringSiteAt;

    private Date mStartedRangingBeaconsAt;
    private Date mStoppedRangingBeaconsAt;

    private Date mExitedSiteAt;
    private Date mEnteredSiteAt;

    private Date mLastRangedBeaconsAt;
    private Date mLastRangedAndFoundBeaconsAt;

    private List<BCBeaconInternal> mLastRangedBeacons;

    /**
     * A new monitor is neither monitoring nor ranging, and its state stays UNKNOWN until
     * enteredSite or exitedSite is called. Every date starts null, and the beacon list starts
     * empty rather than null.
     */
    public BCSiteActivityMonitor(String siteID) {
        mSiteID = siteID;
        mIsMonitoringSite = false;
        mIsRangingBeacons = false;
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
        mLastRangedBeacons = Collections.synchronizedList(new ArrayList<BCBeaconInternal>());
    }

    /**
     * Starts the site monitor
     */
    public void startMonitoringSite() {
        Logger.Printer.debug(TAG, "Started monitoring site %s", mSiteID);
        // Each call overwrites the start time, even when the site is already being monitored.
        mStartedMonitoringSiteAt = new Date();
        mIsMonitoringSite = true;
    }

    /**
     * Stops the site monitor
     */
    public void stopMonitoringSite() {
        // Stopping ranging first keeps ranging from staying on after monitoring ends, and records
        // the ranging stop time as well.
        if (mIsRangingBeacons) {
            stopRangingBeacons();
        }
        mIsMonitoringSite = false;
        mStoppedMonitoringSiteAt = new Date();
    }

    /**
     * Starts ranging beacons for the specified site
     */
    public void startRangingBeacons() {
        // Ranging depends on monitoring, so a monitor that was not started is started here, which
        // also sets its monitoring start time.
        if (!mIsMonitoringSite) {
            startMonitoringSite();
        }
        Logger.Printer.debug(TAG, "Started ranging beacons for %s", mSiteID);
        mIsRangingBeacons = true;
        mStartedRangingBeaconsAt = new Date();
    }

    public void stopRangingBeacons() {
        mIsRangingBeacons = false;
        mStoppedRangingBeaconsAt = new Date();
    }

    public void exitedSite() {
        Logger.Printer.debug(TAG, "exited site %s", mSiteID);
        mExitedSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE;
    }

    public void enteredSite() {
        Logger.Printer.debug(TAG, "entered site %s", mSiteID);
        mEnteredSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_INSIDE;
    }

    /**
     * Sets current and active ranged beacons
     *
     * @param rangedBeacons A list of ranged beacons
     */
    public void setRangedBeacons(List<BCBeaconInternal> rangedBeacons) {
        // Every call stamps the last ranged time, but the last ranged-and-found time is stamped
        // only when the list is non-empty. For example, ranging 3 beacons and then 0 leaves the
        // found time at the first call. The list must not be null, since size() is called on it.
        // It is stored as given, replacing the list built in the constructor.
        mLastRangedBeaconsAt = new Date();
        mLastRangedBeacons = rangedBeacons;

        if (rangedBeacons.size() > 0) {
            mLastRangedAndFoundBeaconsAt = new Date();
        }
    }

}
