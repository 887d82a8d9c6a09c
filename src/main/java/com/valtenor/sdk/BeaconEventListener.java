package com.valtenor.sdk;

/**
 * Interface used for callbacks
 */
interface BeaconEventListener {

    void onBluetoothEnabled();

    /**
     * Scan callbacks give the scan ID together with the time the scan started or stopped.
     */
    void onScanStarted(String scanId, long startedAt);

    void onBeaconEvent(ScanRecord scanRecord);

    void onBluetoothDisabled();

    void onScanStopped(String scanId, long stoppedAt);
}
