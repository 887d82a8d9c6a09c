package com.valtenor.sdk;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Use the {@link BCMicroLocationManager} to get updated site/beacon
 * states.
 * <br>To include BCBeacon data in the MicroLocation, either call startMonitoringSite(site), startRangingBeaconsInSite(site, callback), or both.
 * <br><br>There are two modes for reporting location updates:
 * <br>1. Only report when proximity changes - Updates are only reported when the sites or the proximities of their beacons change.
 * <br>2. Report every update.
 * <br><br>Example Usage:
 * <br>BCMicroLocationManager.getInstance().startUpdatingMicroLocation(callback);
 * <br>BCMicroLocationManager.getInstance().startMonitoringSite(site);
 */
@Deprecated
public class BCMicroLocationManager {
    /**
     * Micro Location Manager logging tag ({@value TAG}).
     */
    protected static final String TAG = "BCMicroLocationManager";
    private static final double BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS = 3218.69;
    private BCMicroLocation mMicroLocation;
    private VisitTracker mVisitTracker;
    private LocationClient mLocationManagerClient;
    private SiteManager mSiteManagerInternal;
    private BCSite mSiteToRange;

    private SiteListener mSiteListener = new SiteListener() {
        @Override
        public void onSitesCached(List<BCSiteInternal> cachedSites) {
            Logger.Printer.debug(TAG, "Did cache %d sites", cachedSites.size());
            fireDidUpdateNearbySitesIfNeeded();
        }

        @Override
        public void onSitesSynced(List<BCSiteInternal> syncedSites) {
            Logger.Printer.debug(TAG, "Did sync  %d sites", syncedSites.size());
            fireDidUpdateNearbySitesIfNeeded();
        }

        @Override
        public void onSiteEntered(BCSiteInternal enteredSite) {
            Logger.Printer.debug(TAG, "Did ENTER site %s:%s", enteredSite.getName(), enteredSite.getSiteID());
            enteredSite(enteredSite);
        }

        @Override
        public void onSiteExited(BCSiteInternal exitedSite) {
            Logger.Printer.debug(TAG, "Did EXIT site %s:%s", exitedSite.getName(), exitedSite.getSiteID());
            exitedSite(exitedSite);
        }

        // Handles one ranging result keyed by site ID. A blank key holds beacons ranged outside
        // any site. A site counts as entered once any of its beacons has a known proximity. Beacon
        // callbacks fire only for sites whose monitor is ranging and that appear in
        // sitesInRange.
        @Override
        public void onSitesRanged(List<BCSiteInternal> sitesInRange, Map<String, List<BCBeaconInternal>> beacons) {
            Logger.Printer.debug(TAG, "ranged %d beacons for %d sites", beacons.size(), sitesInRange.size());
            boolean noBlankSiteIDRanged = true;

            for (String siteID: beacons.keySet()) {
                if (StringUtils.isBlank(siteID)) {
                    noBlankSiteIDRanged = false;
                }

                BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSiteID(siteID);
                List<BCBeaconInternal> beaconsInSite = beacons.get(siteID);
                siteActivityMonitor.setRangedBeacons(beaconsInSite);

                // If the list is empty this stays true, so an empty beacon list never triggers an
                // enter.
                boolean didTurnToUnknownBeaconProximities = true;
                for (BCBeacon beacon: beaconsInSite) {
                        if (beacon.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                            didTurnToUnknownBeaconProximities = false;
                            break;
                        }
                }
                if (!didTurnToUnknownBeaconProximities) {
                    // getSite may return null for an ID not in the cache. enteredSite(BCSite)
                    // returns early on null.
                    enteredSite(mSiteManagerInternal.getSite(siteID));
                }

                if (siteActivityMonitor.isRangingBeacons()) {
                    for (BCSite siteInMonitoredSites: sitesInRange) {
                        if (siteInMonitoredSites.getSiteID().equals(siteID)) {
                            synchronized (mMicroLocationManagerCallbacks) {
                                Iterator itr = mMicroLocationManagerCallbacks.keySet().iterator();
                                while (itr.hasNext()) {
                                    BCMicroLocationManagerCallback cb = (BCMicroLocationManagerCallback)itr.next();
                                    if (cb != null) {
                                        cb.onDidRangeBeaconsForSiteID(siteInMonitoredSites, beaconsInSite);
                                    }
                                    else {
                                        itr.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // no beacons were ranged outside of a site, so clear the ones kept for the blank site ID
            if (noBlankSiteIDRanged) {
                // The lookup creates the blank-ID monitor if it is missing, so after this call the
                // null check always passes.
                BCSiteActivityMonitor siteActivityMonitor = BCMicroLocationManager.this.getSiteActivityMonitorForSiteID("");
                if (siteActivityMonitor != null) {
                    siteActivityMonitor.setRangedBeacons(new ArrayList<BCBeaconInternal>());
                }
            }

            // Runs after all monitors have new beacon lists, so the snapshot reflects the whole
            // ranging result.
            updateMicroLocation();
        }

        @Override
        public void onBeaconVisitsBegan(List<String> serialNumbers) {
            // An empty or null list produces no callback.
            if (serialNumbers == null || serialNumbers.size() < 1) {
                return;
            }
            synchronized (mMicroLocationManagerCallbacks) {
                Iterator itr = mMicroLocationManagerCallbacks.keySet().iterator();
                while (itr.hasNext()) {
                    BCMicroLocationManagerCallback cb = (BCMicroLocationManagerCallback)itr.next();
                    if (cb != null) {
                        cb.didBeginVisitForBeaconsWithSerialNumbers(serialNumbers);
                    }
                    else {
                        itr.remove();
                    }
                }
            }
        }

        @Override
        public void onBeaconVisitsEnded(List<String> serialNumbers) {
            synchronized (mMicroLocationManagerCallbacks) {
                Iterator itr = mMicroLocationManagerCallbacks.keySet().iterator();
                while (itr.hasNext()) {
                    BCMicroLocationManagerCallback cb = (BCMicroLocationManagerCallback)itr.next();
                    if (cb != null) {
                        cb.didEndVisitForBeaconsWithSerialNumbers(serialNumbers);
                    }
                    else {
                        itr.remove();
                    }
                }
            }
        }

        @Override
        public void onSiteStateChanged(BCSite.BCSiteState siteState, BCSite site) {
            // do nothing
        }

        @Override
        public void onLocationChanged(Location location) {
            updateMicroLocation();
        }
    };

    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            Logger.Printer.debug(TAG, "onDidStartService");
            if (mSiteToRange != null) {
                startRangingBeaconsInSite(mSiteToRange);
                mSiteToRange = null;
                boolean updatingRequested;
                synchronized (mUpdatingMicroLocationEnabled) {
                    updatingRequested = !mUpdatingMicroLocationEnabled.isEmpty();
                }
                if (updatingRequested) {
                    startUpdatingMicroLocation();
                }
            }
            else {
                startUpdatingMicroLocation();
            }
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onScanStart(String serviceName, long startTime) {
        }

        @Override
        public void onScanResult(String scanResult) {
        }

        @Override
        public void onScanStop(String serviceName, long stopTime) {
        }

        @Override
        public void onDidStopService() {
        }
    };

    private volatile Boolean mUpdatingMicroLocationOnlyOnProximityChanges = false;
    private volatile Boolean mIsUpdatingMicroLocation = false;
    private double mDistanceFilter = BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS;

    public boolean isUpdatingMicroLocationOnlyOnProximityChanges() {
        // The lock is taken on the Boolean value currently held in the field. Assigning a new
        // value changes that lock object, so the lock does not serialize writers. The field being
        // volatile is what makes reads see writes.
        synchronized (mUpdatingMicroLocationOnlyOnProximityChanges) {
            return mUpdatingMicroLocationOnlyOnProximityChanges;
        }
    }

    public void setIsUpdatingMicroLocationOnlyOnProximityChanges(boolean isUpdatingMicroLocationOnlyOnProximityChanges) {
        synchronized (mUpdatingMicroLocationOnlyOnProximityChanges) {
            this.mUpdatingMicroLocationOnlyOnProximityChanges = isUpdatingMicroLocationOnlyOnProximityChanges;
        }
    }

    public boolean isUpdatingMicroLocation() {
        synchronized (mIsUpdatingMicroLocation) {
            return mIsUpdatingMicroLocation;
        }
    }

    public void setIsUpdatingMicroLocation(boolean updatingMicroLocation) {
        synchronized (mIsUpdatingMicroLocation) {
            mIsUpdatingMicroLocation = updatingMicroLocation;
        }
    }

    public BCMicroLocation getMicroLocation() {
        return mMicroLocation;
    }

    /**
     * Holder idiom: the singleton is created on first getInstance call, and class initialization
     * makes this thread-safe.
     */
    private static class InstanceHolder {
        static final BCMicroLocationManager instance = new BCMicroLocationManager();
    }

    /**
     * @return A singleton {@link BCMicroLocationManager} object.
     */
    public static BCMicroLocationManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * @return A new {@link BCMicroLocationManager} object.
     */
    public static BCMicroLocationManager newInstance() {
        return new BCMicroLocationManager();
    }

    private BCMicroLocationManager() { }

    /**
     * @param state State of the site.
     * @return A description of the given {@link BCSite.BCSiteState}.
     */
    public static String stringForSiteState(BCSite.BCSiteState state) {
        String stateString;
        switch (state) {
            case BC_SITE_STATE_INSIDE:
                stateString = "Inside";
                break;
            case BC_SITE_STATE_OUTSIDE:
                stateString = "Outside";
                break;
            default:
                stateString = "Unknown";
                break;
        }
        return stateString;
    }

    /**
     * @return <code>true</code> if the user has not disabled location services for this app.
     */
    public boolean isLocationServicesEnabled() {
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.isLocationServicesEnabled();
        }
        return false;
    }

    /**
     * Returns the current authorization level for the app, which is whether the user has requested location services and allowed them via dialog.
     * @return The authorization status for the app.
     */
    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.getAuthorizationStatus();
        }
        return BCLocationManager.BCAuthorizationStatus.NOT_DETERMINED;
    }

    /**
     * Returns if the {@link BCMicroLocationManager} is ready to start updating locations. Requires
     * location services to be enabled.
     * @return <code>true</code> if ready to start location updates.
     */
    public boolean isMicroLocationUpdatingAvailable() {
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.isLocationServicesEnabled();
        }
        return false;
    }

    /**
     * Get the most recent device location.
     * @return The most recent device location. {@link Location}
     */
    public Location getLocation() {
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.getLocation();
        }
        return null;
    }

    /**
     * Set the distance that
     * {@link BCMicroLocationManagerCallback#onDidUpdateNearbySites(List)}
     * will report back sites for. It defaults to {@value BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS} meters.
     * Units are in meters.
     * @param distance The new distance to filter nearby sites for in the
     * {@link BCMicroLocationManagerCallback#onDidUpdateNearbySites(List)}
     * callback.
     */
    public void setDistanceFilter(double distance) {
        // Reports immediately if the new distance changes the nearby set.
        mDistanceFilter = distance;
        fireDidUpdateNearbySitesIfNeeded();
    }

    /**
     * Weak keys let callbacks that are no longer referenced drop out. Iteration can still see
     * cleared null keys, which the loops below remove.
     */
    private WeakHashMap<BCMicroLocationManagerCallback, BCMicroLocationManagerCallback> mMicroLocationManagerCallbacks = new WeakHashMap<BCMicroLocationManagerCallback, BCMicroLocationManagerCallback>();
    private WeakHashMap<BCMicroLocationManagerCallback, Boolean> mUpdatingMicroLocationEnabled = new WeakHashMap<BCMicroLocationManagerCallback, Boolean>();

    private Map<String, BCSiteActivityMonitor> mSiteActivityMonitorForSiteID = new ConcurrentHashMap<String, BCSiteActivityMonitor>();

    /**
     * Replaced wholesale by the set from getSitesNear on each reported change.
     */
    private Set<BCSite> mLastNearbySites = Collections.synchronizedSet(new HashSet<BCSite>());
    /**
     * Starts micro location updates for the given callback. If the ValteNor SDK service
     * has not started yet, the updates start once it has.
     *
     * @param callback The callback that receives the updates.
     */
    public void startUpdatingMicroLocation(BCMicroLocationManagerCallback callback) {
        Logger.Printer.debug(TAG, "startUpdatingMicroLocation");
        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.put(callback, callback);
        }
        synchronized (mUpdatingMicroLocationEnabled) {
            mUpdatingMicroLocationEnabled.put(callback, true);
        }
        if (ValteNorSDKService.getServiceContext() == null) {
            Logger.Printer.debug(TAG, "waiting for valtenor sdk service to start");
            ValteNorSDKService.registerServiceCallback(this.getClass().getName(), mValteNorSDKServiceCallback);
        }
        else {
            startUpdatingMicroLocation();
        }
    }
    /**
     * Stops micro location updates for the given callback.
     *
     * @param callback The callback to stop receiving updates.
     */
    public void stopUpdatingMicroLocation(BCMicroLocationManagerCallback callback) {
        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.remove(callback);
        }
        synchronized (mUpdatingMicroLocationEnabled) {
            mUpdatingMicroLocationEnabled.remove(callback);
            if (!mUpdatingMicroLocationEnabled.isEmpty()) {
                return;
            }
        }
        ValteNorSDKService.unregisterServiceCallback(this.getClass().getName());
        if (mSiteManagerInternal != null) {
            mSiteManagerInternal.removeListener(this);
        }
        if (mVisitTracker != null) {
            mVisitTracker.removeObserver(this);
        }
        if (isUpdatingMicroLocation()) {
            Logger.Printer.debug(TAG, "stop updating micro location");
            setIsUpdatingMicroLocation(false);
        }
    }

    /**
     * Start geofence monitoring and notifications for the site. {@code BCMicroLocationManagerCallback#onDidEnterSite(BCSite)} and {@code BCMicroLocationManagerCallback#onDidExitSite(BCSite)} will be called when the device transitions between states. Monitoring continues until {@link #stopMonitoringSite(BCSite)}.
     * @param site The {@link BCSite} for the geofence.
     */
    public void startMonitoringSite(BCSite site) {
        if (site == null) {
            return;
        }
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        if (siteActivityMonitor.isMonitoringSite() != true) {
            siteActivityMonitor.startMonitoringSite();
        }
    }

    /**
     * Stop geofence monitoring and notifications for the site. To resume monitoring, call {@link #startMonitoringSite(BCSite)} again.
     * @param site The {@link BCSite} to be stopped.
     */
    public void stopMonitoringSite(BCSite site) {
        if (site == null) {
            return;
        }
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        if (siteActivityMonitor.isMonitoringSite()) {
            siteActivityMonitor.stopMonitoringSite();
        }
    }

    /**
     * Stop the geofence monitoring for all sites. You can achieve the same result by calling individually to {@link #stopMonitoringSite(BCSite)} on each site.
     */
    public void stopMonitoringAllSites() {
        // Iterates a set returned by the site manager. stopMonitoringSite changes only monitor
        // state, not the set being iterated.
        for        (BCSite site: getMonitoredSites()) {
            stopMonitoringSite(site);
        }
    }

    /**
     * Start beacon scanning in the given {@link BCSite}. It is not necessary to call {@link #startMonitoringSite(BCSite)} on a {@link BCSite} before calling this method.
     * @param site The {@link BCSite} to start ranging in.
     * @param callback The callback that receives the ranged beacons.
     */
    public void startRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback callback) {
        if (site == null) {
            return;
        }
        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.put(callback, callback);
        }
        if (ValteNorSDKService.getServiceContext() == null) {
            Logger.Printer.debug(TAG, "waiting for valtenor sdk service to start");
            mSiteToRange = site;
            ValteNorSDKService.registerServiceCallback(this.getClass().getName(), mValteNorSDKServiceCallback);
        }
        else {
            Logger.Printer.debug(TAG, "startRangingBeaconsInSite");
            startRangingBeaconsInSite(site);
        }
    }
    /**
     * Stop ranging beacons in the given {@link BCSite} previously started by {@link #startRangingBeaconsInSite(BCSite, BCMicroLocationManagerCallback)}.
     * @param site The {@link BCSite} to stop ranging in.
     * @param callback The callback to stop receiving the ranged beacons.
     */
    public void stopRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback callback) {
        if (site == null) {
            return;
        }
        ValteNorSDKService.unregisterServiceCallback(this.getClass().getName());
        Logger.Printer.debug(TAG, "stopRangingBeaconsInSite");
        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.remove(callback);
        }
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        if (siteActivityMonitor.isRangingBeacons()) {
            siteActivityMonitor.stopRangingBeacons();
        }
    }

    /**
     * Alternative access for nearby sites. For the same list, listen for
     * {@link BCMicroLocationManagerCallback#onDidUpdateNearbySites(List)}.
     * @return The nearby sites in the current cached sites list.
     */
    public Set<BCSite> getNearbySites() {
        // Returns an empty set until updating has started and the site manager is bound.
        if (mSiteManagerInternal == null) {
            return new HashSet<>();
        }
        return mSiteManagerInternal.getSitesNear(mDistanceFilter);
    }
    /**
     * All sites that have an activity monitor.
     * @return The monitored sites.
     */
    public Set<BCSite> getMonitoredSites() {
        if (mSiteManagerInternal == null) {
            return new HashSet<>();
        }
        Set<String> monitoredSiteIDs = mSiteActivityMonitorForSiteID.keySet();
        if (monitoredSiteIDs != null && monitoredSiteIDs.size() > 0) {
            Set<BCSite> monitoredSites = mSiteManagerInternal.getSites(monitoredSiteIDs);
            if (monitoredSites != null && monitoredSites.size() > 0) {
                return monitoredSites;
            }
        }
        return new HashSet<>();
    }

    /**
     * Is the given key site monitored?
     * @param site The given key site.
     * @return <code>true</code> if monitoring the given site.
     */
    public boolean isMonitoringSite(BCSite site) {
        return getSiteActivityMonitorForSite(site).isMonitoringSite();
    }

    /**
     * All sites that have an activity monitor.
     * @return The ranged sites.
     */
    public Set<BCSite> getRangedSites() {
        if (mSiteManagerInternal == null) {
            return new HashSet<>();
        }
        Set<String> monitoredSiteIDs = mSiteActivityMonitorForSiteID.keySet();
        if (monitoredSiteIDs != null && monitoredSiteIDs.size() > 0) {
            Set<BCSite> monitoredSites = mSiteManagerInternal.getSites(monitoredSiteIDs);
            if (monitoredSites != null && monitoredSites.size() > 0) {
                return monitoredSites;
            }
        }
        return new HashSet<>();
    }

    /**
     * Binds to the site manager, visit tracker and location client only once while updating is on.
     * The nearby-site report and the state replay run on every call, so a newly added callback
     * also receives the current nearby sites and any known enter or exit states.
     */
    private void startUpdatingMicroLocation() {
        if (isUpdatingMicroLocation() != true) {
            Logger.Printer.debug(TAG, "start updating micro location");
            mSiteManagerInternal = ServiceLocator.getInstance().getSiteManager();
            mSiteManagerInternal.addListener(this, mSiteListener);
            mVisitTracker = ServiceLocator.getInstance().getVisitTracker();
            mVisitTracker.addObserver(this, mSiteListener);
            mLocationManagerClient = ServiceLocator.getInstance().getLocationClient();
            mLocationManagerClient.setListener(mSiteListener);
            setIsUpdatingMicroLocation(true);
        }

        // all good so far so get all the nearby sites
        fireDidUpdateNearbySitesIfNeeded(true);
        // check to see if there are any monitored sites that were entered
        requestStateForAllCachedSites();
    }

    private void startRangingBeaconsInSite(BCSite site) {
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        if (siteActivityMonitor.isRangingBeacons() != true) {
            siteActivityMonitor.startRangingBeacons();
        }
    }

    private BCSiteActivityMonitor getSiteActivityMonitorForSite(BCSite site) {
        return getSiteActivityMonitorForSiteID(site.getSiteID());
    }

    /**
     * Creates and stores a monitor on first lookup. Every query by site ID, including
     * isMonitoringSite and stop calls, therefore adds an entry to the map. The get-then-put is not
     * atomic, so two threads can race and end up holding different monitors for one ID.
     */
    private BCSiteActivityMonitor getSiteActivityMonitorForSiteID(String siteID) {
        BCSiteActivityMonitor monitor = mSiteActivityMonitorForSiteID.get(siteID);
        if (monitor == null) {
            monitor = new BCSiteActivityMonitor(siteID);
            mSiteActivityMonitorForSiteID.put(siteID, monitor);
        }
        return monitor;
    }

    private List<BCSiteActivityMonitor> getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState state) {
        List<BCSiteActivityMonitor> monitors = new ArrayList<BCSiteActivityMonitor>(mSiteActivityMonitorForSiteID.values());
        return CollectionFilters.filterBySiteState(monitors, state);
    }

    private void fireDidUpdateNearbySitesIfNeeded() {
        fireDidUpdateNearbySitesIfNeeded(false);
    }

    /**
     * Notifies only when the nearby set differs from the last one reported, or when forced. The
     * set is stored before the empty check, so an empty result is remembered but not delivered. A
     * later non-empty set then counts as a change.
     */
    private void fireDidUpdateNearbySitesIfNeeded(boolean force) {
        if (mSiteManagerInternal == null) {
            return;
        }
        // The distance is in meters. The default 3218.69 m is about 2 miles.
        Set<BCSite> nearbySites = mSiteManagerInternal.getSitesNear(mDistanceFilter);


        if (StringUtils.containsSameElements(mLastNearbySites, nearbySites) != true || force) {
            mLastNearbySites = nearbySites;
            List<BCSite> nearbySitesList = new ArrayList<>(nearbySites);
            if (nearbySitesList.size() > 0) {
                synchronized (mMicroLocationManagerCallbacks) {
                    Iterator<BCMicroLocationManagerCallback> itr = mMicroLocationManagerCallbacks.keySet().iterator();
                    while (itr.hasNext()) {
                        BCMicroLocationManagerCallback cb = itr.next();
                        if (cb != null) {
                            cb.onDidUpdateNearbySites(nearbySitesList);
                        }
                        else {
                            itr.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Replays the known INSIDE or OUTSIDE state of every cached site through the enter and exit
     * callbacks. Sites in other states are skipped. A failure on one site is logged and does not
     * stop the loop. The service is told afterwards that the replay is done.
     */
    private void requestStateForAllCachedSites() {
        if (mSiteManagerInternal == null) {
            return;
        }
        for (BCSite site: mSiteManagerInternal.getCachedSites()) {
            BCSiteActivityMonitor monitor = getSiteActivityMonitorForSite(site);
            try {
                if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                    enteredSite(monitor, site);
                }
                else if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE) {
                    exitedSite(monitor, site);
                }
            }
            catch (Exception e) {
                Logger.Printer.debug(TAG, e.toString());
            }
        }
        ValteNorSDKService.refreshBLEScanner();
    }

    /**
     * Fires the enter callbacks only on a transition into INSIDE. Repeated entries while already
     * inside are ignored. Exceptions from the callbacks are logged, not propagated.
     */
    private void enteredSite(BCSite site) {
        if (site == null) {
            return;
        }
        BCSiteActivityMonitor monitor = getSiteActivityMonitorForSite(site);
        if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
            monitor.enteredSite();
            try {
                enteredSite(monitor, site);
            }
            catch (Exception e) {
                Logger.Printer.debug(TAG, e.toString());
            }
        }
    }

    /**
     * Fires the exit callbacks only when the monitor was INSIDE. Exits from OUTSIDE or an unknown
     * state are ignored.
     */
    private void exitedSite(BCSite site) {
        BCSiteActivityMonitor monitor = getSiteActivityMonitorForSite(site);
        if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
            monitor.exitedSite();

            try {
                exitedSite(monitor, site);
            }
            catch (Exception e) {
                Logger.Printer.debug(TAG, e.toString());
            }
        }
    }

    /**
     * Notifies each callback with its own copy of the site, then rebuilds the micro location. A
     * callback is skipped only when the site is not monitored and its updating flag is off. A
     * monitored site notifies even callbacks whose updating is off. Entries whose key was cleared
     * are removed during the pass.
     */
    private void enteredSite(BCSiteActivityMonitor siteActivityMonitor, BCSite site) throws Exception {
        synchronized (mUpdatingMicroLocationEnabled) {
            Iterator<Map.Entry<BCMicroLocationManagerCallback, Boolean>> itr = mUpdatingMicroLocationEnabled.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<BCMicroLocationManagerCallback, Boolean> entry = itr.next();
                BCMicroLocationManagerCallback cb = entry.getKey();
                boolean isUpdatingMicroLocation = entry.getValue();
                // A cleared key is dropped only on this path. When the site is monitored, a null
                // key falls through to the call below.
                if (siteActivityMonitor.isMonitoringSite() != true && (cb == null || isUpdatingMicroLocation != true)) {
                    if (cb == null) {
                        itr.remove();
                    }
                    continue;
                }

                cb.onDidEnterSite(site.copy());

                // updateMicroLocation runs once for every notified callback, and each run walks
                // all callbacks. With N enabled callbacks that is N full rebuilds per transition.
                updateMicroLocation();
            }
        }
    }

    /**
     * Mirror of enteredSite(monitor, site): it delivers onDidExitSite under the same skip rules,
     * then rebuilds the micro location.
     */
    private void exitedSite(BCSiteActivityMonitor siteActivityMonitor, BCSite site) throws Exception {
        synchronized (mUpdatingMicroLocationEnabled) {
            Iterator<Map.Entry<BCMicroLocationManagerCallback, Boolean>> itr = mUpdatingMicroLocationEnabled.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<BCMicroLocationManagerCallback, Boolean> entry = itr.next();
                BCMicroLocationManagerCallback cb = entry.getKey();
                boolean isUpdatingMicroLocation = entry.getValue();
                if (siteActivityMonitor.isMonitoringSite() != true && (cb == null || isUpdatingMicroLocation != true)) {
                    if (cb == null) {
                        itr.remove();
                    }
                    continue;
                }

                cb.onDidExitSite(site.copy());

                updateMicroLocation();
            }
        }
    }

    /**
     * Builds one snapshot for each enabled callback from every monitor in the INSIDE state, plus
     * the beacons held for the blank site ID. It passes the callback either the new snapshot alone
     * or the previous and new snapshots together. mMicroLocation moves forward only when a
     * callback is notified, and every callback in the same pass compares against the snapshot
     * held before the pass.
     */
    private void updateMicroLocation() {
        synchronized (mUpdatingMicroLocationEnabled) {
            // Iterates over a copy of the weak map, so the gtr.remove() below removes from the
            // copy only. Cleared entries stay in mUpdatingMicroLocationEnabled until the weak map
            // expunges them itself.
            Iterator<Map.Entry<BCMicroLocationManagerCallback, Boolean>> gtr = new WeakHashMap<>(mUpdatingMicroLocationEnabled).entrySet().iterator();
            BCMicroLocation previousMicroLocation = mMicroLocation;

            while (gtr.hasNext()) {
                Map.Entry<BCMicroLocationManagerCallback, Boolean> entry = gtr.next();
                BCMicroLocationManagerCallback cb = entry.getKey();
                boolean isUpdatingMicroLocation = entry.getValue();
                if (cb == null || isUpdatingMicroLocation != true) {
                    if (cb == null) {
                        gtr.remove();
                    }
                    continue;
                }

                List<BCMicroLocation> microLocations = new ArrayList<>();

                List<BCSite> sitesArray = new ArrayList<>();

                Map<String, List<BCBeaconInternal>> beaconsDict = new HashMap<>();

                List<BCSiteActivityMonitor> siteActivityMonitors = getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState.BC_SITE_STATE_INSIDE);
                for (BCSiteActivityMonitor siteActivityMonitor: siteActivityMonitors) {
                    if (mSiteManagerInternal != null ) {
                        BCSite site = mSiteManagerInternal.getSite(siteActivityMonitor.getSiteID());
                        if (site != null) {
                            sitesArray.add(site.copy());
                            if (siteActivityMonitor.getLastRangedBeacons() != null && siteActivityMonitor.getLastRangedBeacons().size() > 0) {
                                beaconsDict.put(site.getSiteID(), siteActivityMonitor.getLastRangedBeacons());
                            }
                        }
                    }
                }

                // The blank site ID holds beacons ranged outside any known site. The lookup
                // creates that monitor if it does not exist yet, so the null check never fails
                // here.
                BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSiteID("");
                if (siteActivityMonitor != null && siteActivityMonitor.getLastRangedBeacons().size() > 0) {
                    beaconsDict.put("", siteActivityMonitor.getLastRangedBeacons());
                }


                BCMicroLocation microLocation = new BCMicroLocation();
                microLocation.setSites(sitesArray);
                microLocation.setBeaconsForSiteID(beaconsDict);
                microLocation.setTimestamp(new Date());
                if (mLocationManagerClient != null) {
                    microLocation.setLocation(mLocationManagerClient.getLocation());
                }

                // On the first update there is no earlier snapshot, so only one entry is passed,
                // and microLocationsAreDifferent treats a single entry as a change.
                if (previousMicroLocation == null) {
                    // first update, only one will be included
                    microLocations.add(microLocation);
                }
                else {
                    microLocations.add(previousMicroLocation);
                    microLocations.add(microLocation);
                }

                // In report-every-update mode the change check is skipped and every pass notifies
                // the callback.
                if (microLocationsAreDifferent(microLocations) || !isUpdatingMicroLocationOnlyOnProximityChanges()) {
                    cb.onDidUpdateMicroLocation(microLocations);
                    mMicroLocation = microLocation;
                }


            }
        }
    }

    /**
     * Compares the first and last entries of the list passed in. Callers pass either one entry
     * (the first update, which always counts as different) or exactly two: the stored previous
     * snapshot first and the newly built one second. Null or empty input counts as no change.
     */
    private boolean microLocationsAreDifferent(List<BCMicroLocation> microLocations) {
        if (microLocations == null || microLocations.size() == 0) {
            return false;
        }
        else if (microLocations.size() == 1) {
            return true;
        }
        BCMicroLocation olderMicroLocation = microLocations.get(0);
        BCMicroLocation newerMicroLocation = microLocations.get(microLocations.size() - 1);
        List<BCSite> olderSites = olderMicroLocation.getSites();
        List<BCSite> newerSites = newerMicroLocation.getSites();


        if (olderSites == null && newerSites == null) {
            return false;
        }
        else if (olderSites == null && newerSites != null) {
            return true;
        }
        else if (olderSites != null && newerSites == null) {
            return true;
        }

        if (olderSites.size() != newerSites.size()) {
            // definitely not the same sites
            return true;
        }
        else if (olderSites.size() == 0 && newerSites.size() == 0) {
            // no sites, no beacons, nothing to change
            return false;
        }

        // Every site in the newer snapshot must be found by site ID in the older one. Because the
        // sizes already matched at this point, a one-to-one match by ID means the two site sets
        // hold the same IDs.
        for (BCSite newerSite: newerSites) {
            BCSite previousSite = null;
            for (BCSite site: olderSites) {
                if (site.getSiteID().equals(newerSite.getSiteID())) {
                    previousSite = site;
                    break;
                }
            }
            if (previousSite == null) {
                return true;
            }

            // Beacon lists are looked up by site ID in each snapshot's map. A site missing from
            // both maps is treated as unchanged. A site present in only one map counts as a
            // change.
            List<BCBeacon> olderBeacons = (List) olderMicroLocation.getBeaconsForSiteID().get(previousSite.getSiteID());
            List<BCBeacon> newerBeacons = (List) newerMicroLocation.getBeaconsForSiteID().get(newerSite.getSiteID());
            if (olderBeacons == null && newerBeacons == null) {
                continue;
            }
            else if (olderBeacons == null && newerBeacons != null) {
                return true;
            }
            else if (olderBeacons != null && newerBeacons == null) {
                return true;
            }

            if (olderBeacons.size() != newerBeacons.size()) {
                // new beacon entered a site
                return true;
            }
            else if (olderSites.size() == 0 && newerSites.size() == 0) {
                // no sites, no beacons, nothing to change
                continue;
            }

            // Beacons are matched by beacon ID. The inner loop has no break, so if IDs repeat, the
            // last match wins. A change is reported when a beacon has no match or its proximity
            // differs. Other beacon fields are not compared.
            for (BCBeacon newerBeacon: newerBeacons) {
                BCBeacon previousBeacon = null;
                for (BCBeacon beacon: olderBeacons) {
                    if (beacon.getBeaconID().equals(newerBeacon.getBeaconID())) {
                        previousBeacon = beacon;
                    }
                }
                if (previousBeacon == null) {
                    return true;
                }

                if (newerBeacon.getProximity() != previousBeacon.getProximity()) {
                    return true;
                }
            }
        }
        return false;
    }
}
