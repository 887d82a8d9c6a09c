/*
 * Receives the results of asynchronous beacon operations. There is one method per kind of result:
 * arrays of target speeds, modes, loudnesses or regions, a beacon, a version, or insights.
 * Failures arrive through onDidFailWithError.
 */
package com.valtenor.sdk;

public interface BCBeaconCallback
{
    void onDidRefreshBeacon();

    void onDidUpdateBeacon();

    void onDidConfirmBeaconVersion();

    void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds);

    void onDidGetBeaconModes(BCBeaconMode[] beaconModes);

    void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses);

    void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions);

    void onDidGetBeaconVersion(BCBeaconVersion beaconVersion);

    void onDidGetLatestBeacon(BCBeacon beacon);

    void onDidGetLatestBeaconVersion(BCBeaconVersion latestBeaconVersion);

    void onDidFailWithError(BCError error);

    void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights);
}
