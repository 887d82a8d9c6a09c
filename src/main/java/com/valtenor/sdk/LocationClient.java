package com.valtenor.sdk;

import android.content.Context;
import android.location.Location;

/*
 * This class is a wrapper around the BCLocationManager that:
 *  - Determines geo app support.
 *  - Determines current location authorization for the app.
 *  - Allows for easy stop and start.
 *  - Receives notifications and publishes them to any interested parties
 */
class LocationClient implements SdkConfig.ConfigListener {

    public void setListener(SiteListener listener) {
        this.listener = listener;
    }

    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        return locationManager.getAuthorizationStatus();
    }

    public Location getLocation() {
        return locationManager.getLastLocation();
    }

    /*                                                                         
    * PRIVATE MEMBER VARIABLES
    * =================================================================================
    */
    private boolean backgroundEnabled;
    /**
     * Instance field initializers run in textual order. This callback must be declared before
     * locationManager, which receives it at construction; otherwise it would be passed null.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocation(Location location) {
            // Every failure is caught here so that a throwing cache update or listener does not
            // escape into the location manager. Logger's error output is disabled, so the failure
            // leaves no log line.
            try {
                // Are we listening for background events
                if (backgroundEnabled) {
                    // Keep the locations up-to-date
                    ServiceLocator.getInstance().getDownloadOperationManager().cacheNearbySitesAtLocation(location);
                }

                // Notify anyone who might be interested.
                if (listener != null) {
                    listener.onLocationChanged(location);
                }

            } catch (Exception e) {
                Logger.Printer.error("BCLocationManagerClient", e.toString());
            }
        }
    };

    private BCLocationManager locationManager = new BCLocationManager(locationCallback);

    private SiteListener listener;

    /*
     * Whether location updates are currently started on the location manager.
     */
    private Boolean started;

    /*
     * Checks whether the location manager has been started or not.
     *
     * This value is thread-safe.
     */
    private boolean isStarted() {
        synchronized (this) {
            return started;
        }
    }

    /*
     * Sets whether the location manager has been started.
     *
     * This value is thread-safe.
     */
    private void setStarted(boolean started) {
        synchronized (this) {
            this.started = started;
        }
    }

    /*
     * INITIALIZERS
     * =================================================================================
     */

    /*
     * Initializes a new location manager client instance.
     */
    public LocationClient() {
        locationManager.setThreshold(DownloadOperationManager.getDefaultDistance());
        started = false;
        // The initial value is read once here. The listener registered below keeps it in step with
        // later config changes.
        backgroundEnabled = ServiceLocator.getInstance().getAppSettings().isCacheSitesNearbyByLocation();
        // This runs inside ServiceLocator.getComponent, under the locator's lock, so this re-entry
        // happens on the same thread.
        ServiceLocator.getInstance().getAppSettings().addListener(this);
    }
    /*
     * PUBLIC METHODS
     * =================================================================================
     */

    /*
     * USER ACTIONS (Start and Stop)
     */

    /*
     * Start listening for location events.
     */
    public synchronized void start(Context context) {
        // Short-circuiting skips a second startUpdatingLocation when already started. The flag is
        // set only when starting succeeds, so a failed start can be retried.
        if (isStarted() == false && locationManager.startUpdatingLocation(context))
            setStarted(true);
    }

    /*
     * Stop listening for location events.
     */
    public synchronized void stop() {
        // Stopping when not started does nothing.
        if (isStarted()) {
            locationManager.stopUpdatingLocation();
            setStarted(false);
        }
    }

    /*
     * EXTERNAL STATUS CHECKS
     */

    /*
     * Is the current application configuration authorized to query location information.
     */
    public boolean isAuthorized() {
        // Both checks must pass: location services must be on for the device and the app must be
        // authorized.
        return locationManager.isLocationServiceEnabled() && locationManager.getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED;
    }

    /*
     * Are location services on for the device, whatever the app's authorization.
     */
    public boolean isLocationServicesEnabled() {
        return locationManager.isLocationServiceEnabled();
    }

    @Override
    public void onConfigChanged() {
        backgroundEnabled = ServiceLocator.getInstance().getAppSettings().isCacheSitesNearbyByLocation();
    }
}
