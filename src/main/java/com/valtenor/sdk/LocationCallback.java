/*
 * Receives a single Android Location as the result of a call.
 */
package com.valtenor.sdk;

import android.location.Location;

interface LocationCallback {
    void onLocation(Location location);
}
