/*
 * Receives a site together with a list of beacons in one call.
 */
package com.valtenor.sdk;

import java.util.List;

interface SiteBeaconsCallback {
    void onSiteBeacons(BCSiteInternal site, List<BCBeaconInternal> beaconList);
}
