/*
 * Wraps the Android LocationManager to hand a location fix to a LocationCallback about once per
 * ten-minute cycle, and keeps the latest fix for getLastLocation. startUpdatingLocation checks
 * permission, seeds the cached fix from the fused provider's last known location, and registers
 * the listener. Each forwarded fix then removes the listener and posts a delayed re-registration.
 * stopUpdatingLocation clears the updating flag, which that delayed task checks.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

class BCLocationManager {
    private LocationManager locationManager;
    private Location lastLocation;
    private double threshold;
    private LocationCallback callback;
    /**
     * volatile makes a new flag value visible to the listener and the delayed re-registration task
     * without further locking.
     */
    private volatile Boolean updating;

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Before the first real fix this returns the placeholder built in the constructor, at latitude
     * and longitude 0.
     */
    public Location getLastLocation() {
        Logger.Printer.debug("BCLocationManager", "getLocation");
        if (lastLocation == null) {
            return null;
        }

        synchronized (lastLocation) {
            return lastLocation;
        }
    }

    private boolean isUpdating() {
        synchronized (updating) {
            return updating.booleanValue();
        }
    }

    private void setUpdating(boolean UPDATING) {
        synchronized (updating) {
            updating = UPDATING;
        }
    }

    public BCLocationManager(LocationCallback callback) {
        this.callback = callback;
        updating = false;
        this.lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
        // A newly built Location has latitude and longitude 0, so this condition holds and the
        // placeholder ends up tagged with the GPS provider.
        if (this.lastLocation.getLatitude() == 0 && this.lastLocation.getLongitude() == 0) {
            this.lastLocation = new Location(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Reports AUTHORIZED when either fine or coarse location is granted. No granted permission, a
     * missing service context or a thrown exception all give NOT_DETERMINED, since there is no
     * separate denied value.
     */
    public BCAuthorizationStatus getAuthorizationStatus() {
        try {
            if (ValteNorSDKService.getServiceContext() != null) {
                PackageManager pm = ValteNorSDKService.getServiceContext().getPackageManager();
                String pkgName = ValteNorSDKService.getServiceContext().getPackageName();

                int hasFineGrainPerm = pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, pkgName);
                int hasCoarseGrainPerm = pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, pkgName);

                if (hasFineGrainPerm == PackageManager.PERMISSION_GRANTED
                        || hasCoarseGrainPerm == PackageManager.PERMISSION_GRANTED) {
                    return BCAuthorizationStatus.AUTHORIZED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return BCAuthorizationStatus.NOT_DETERMINED;
    }

    public enum BCAuthorizationStatus {
        AUTHORIZED,
        NOT_DETERMINED;
    }

    /**
     * On KitKat and later, reads the system location mode and treats OFF, or a failed read, as
     * disabled. Before KitKat, reads the allowed-providers string and treats an empty or null
     * value as disabled.
     */
    public boolean isLocationServiceEnabled() {
        Context context = ValteNorSDKService.getServiceContext();
        if(context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Exception se) {
                return false;
            }

            if(locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                return false;
            }
        } else {
            String locationProviders = "";

            try {
                locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            } catch (Exception se) {
                return false;
            }

            if(TextUtils.isEmpty(locationProviders)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Permission is checked before the context, so an unauthorized app gets false even with a
     * valid context. The LocationManager is looked up once and cached, so later calls reuse it
     * whatever context they pass.
     */
    public boolean startUpdatingLocation(Context context) {
        if (getAuthorizationStatus() != BCAuthorizationStatus.AUTHORIZED) {
            Log.e("BCLocationManager", "Location Service Permission is not granted.");
            return false;
        }

        Logger.Printer.debug("BCLocationManager", "startUpdatingLocation");
        if (context == null) {
            return false;
        }

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (locationManager == null) {
            return false;
        }

        // Gives getLastLocation a real value before the first update arrives; a null result keeps
        // the previous value.
        Location mLastKnownLocation = locationManager.getLastKnownLocation(getProviderName());
        if (mLastKnownLocation != null) {
            lastLocation = mLastKnownLocation;
            Logger.Printer.debug("BCLocationManager", "mLastKnownLocation:%s, %s", lastLocation.getProvider(), lastLocation.toString());
        }

        registerLocationChanged();
        setUpdating(true);
        return true;
    }

    /**
     * Clearing the flag also stops a pending re-registration, because the delayed task checks
     * isUpdating first.
     */
    public void stopUpdatingLocation() {
        Logger.Printer.debug("BCLocationManager", "stopUpdatingLocation");
        unregisterLocationChanged();
        setUpdating(false);
    }

    private void registerLocationChanged() {
        Logger.Printer.debug("BCLocationManager", "registerLocationChanged");
        try {
            // Asks for updates every 10 minutes (10 * 60 * 1000 = 600000 ms) with a minimum
            // distance of 2000 m. If the provider is missing, the exception is only logged and
            // startUpdatingLocation still returns true. Updates arrive on the main looper, since
            // the SDK starts on whichever thread verified the app token.
            locationManager.requestLocationUpdates(getProviderName(), 10 * 60 * 1000, 2000, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            Logger.Printer.debug("BCLocationManager", "%s does not exist.", getProviderName());
        }
    }

    private void unregisterLocationChanged() {
        try {
            locationManager.removeUpdates(locationListener);
            Logger.Printer.debug("BCLocationManager", "unregisterLocationChanged");
        } catch (Exception e) {
            Logger.Printer.debug("BCLocationManager", "unregisterLocationChanged fails.");
        }
    }

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix is always cached. It is forwarded only while updating, so fixes after a stop
            // just refresh lastLocation.
            if (location != null) {
                Logger.Printer.debug("BCLocationManager", "location_change:%s, %s", location.getProvider(), location);
                if (lastLocation == null) {
                    lastLocation = location;
                }

                synchronized (lastLocation) {
                    lastLocation = location;
                }
                // Notify the delegate and unregister from further updates
                if (isUpdating()) {
                    // One-shot cycle: the listener is removed right after the callback and added
                    // again 600000 ms later, so the callback runs at most once per cycle.
                    callback.onLocation(location);
                    unregisterLocationChanged();

                    // Re-schedule in 10 mins
                    Handler handler = new Handler();
                    // new Handler() binds to the current thread's looper. That is the main looper
                    // the updates were requested on, so the re-registration also runs on the main
                    // thread.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (isUpdating()) {
                                registerLocationChanged();
                            }
                        }
                    }, 10 * 60 * 1000/*ms*/);
                }
            }
        }
    };

    /**
     * The same fixed provider name is used for getLastKnownLocation, requestLocationUpdates and
     * the failure log.
     */
    private String getProviderName() {
        return "fused";
    }
}
