/*
 * Gives every beacon callback an empty default body, so a subclass overrides only the events it
 * handles: discovery stopping, a first discovery, region cache changes, and lists of beacons
 * ranged, cached or synced by kind.
 */
package com.valtenor.sdk;

import java.util.List;

abstract class BeaconListenerAdapter {
    void onDiscoveryStopped() { }

    void onBeaconFirstDiscovered(BCBeacon beacon) { }

    void onNewbornBeaconsRanged(List<? extends BCBeacon> newbornBeacons) { }

    void onRegionCacheChanged() { }

    void onEddystoneBeaconsRanged(List<? extends BCBeacon> eddystoneBeacons) { }

    void onIBeaconsRanged(List<? extends BCBeacon> iBeacons) { }

    void onBeaconsRanged(List<? extends BCBeacon> beacons) { }

    void onValteNorBeaconsRanged(List<? extends BCBeacon> valteNorBeacons) { }

    void onBeaconsCached(List<? extends BCBeacon> cachedBeacons) { }

    void onBeaconsSynced(List<? extends BCBeacon> syncedBeacons) { }

    void onPublishBeaconsRanged(List<? extends BCBeacon> publishBeacons) { }
}
