package com.valtenor.sdk;

import java.util.List;

/**
 * Results of app api requests made through BCAppApi.
 */
public interface BCAppCallback {

    void onDidUpdateApp();

    void onDidGetAppToken(String appToken);

    void onDidLoadBeacons(List<BCBeacon> beacons);

    void onDidLoadSites(List<BCSite> sites);

    void onDidLoadAppInsights(BCAppInsights appInsights);

    /**
     * Called instead of a result when any request fails.
     */
    void onDidFailWithError(BCError error);
}
