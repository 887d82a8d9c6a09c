package com.valtenor.sdk;

import java.util.List;

/**
 * Every callback defaults to doing nothing, so subclasses override only the events they need.
 */
abstract class BeaconListenerAdapter {
    void onScanStarted() { }

    void onBeaconUpdated(BCBeacon beacon) { }

    void onBeaconsFound(List<? extends BCBeacon> beaconList) { }

    void onScanStopped() { }

    void onBeaconsLost(List<? extends BCBeacon> beaconsLost) { }

    void onBeaconsRanged(List<? extends BCBeacon> beaconsToRange) { }

    void onBeaconsEntered(List<? extends BCBeacon> enteredBeacons) { }

    void onBeaconsExited(List<? extends BCBeacon> exitedBeacons) { }

    void onBeaconsMoved(List<? extends BCBeacon> movedBeacons) { }

    void onBeaconsRemoved(List<? extends BCBeacon> removedBeacons) { }

    void onBeaconsRefreshed(List<? extends BCBeacon> refreshedBeacons) { }
}
