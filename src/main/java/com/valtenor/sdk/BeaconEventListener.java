package com.valtenor.sdk;

/**
 * Interface used for callbacks
 */
interface BeaconEventListener {

    void onStarted();

    /**
     * Region callbacks give the region ID together with the time of entry or exit.
     */
    void onRegionEntered(String regionID, long entryTimestamp);

    void onBeaconEvent(ScanRecord scanRecord);

    void onStopped();

    void onRegionExited(String regionID, long exitTimestamp);
}
