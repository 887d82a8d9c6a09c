/*
 * Turns events from the SDK's internal beacon, visit and site components into calls on an
 * app-supplied BCBeaconManagerCallback. registerCallback stores the callback weakly and wires this
 * instance into those components through init. This happens at once if the SDK service already has
 * a context, or later when the service reports that it has started. unregisterCallback undoes the
 * wiring through cleanUp. Every callback call is posted to the main looper through runAsync, so
 * apps receive events on the UI thread after the triggering call has returned, while region
 * monitoring goes straight to the region manager.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BCBeaconManager
{
    protected static final String TAG = "BCBeaconManager";

    /**
     * A random key for each instance, used when registering with the SDK service and the internal
     * beacon manager. Several managers can therefore be registered side by side, and each removes
     * only its own listener.
     */
    private String uniqueTag = UUID.randomUUID().toString();

    /**
     * Set by init from the ServiceLocator and null until the first attachment; cleanUp null-checks
     * it for that reason.
     */
    private BeaconManagerInternal mBeaconManagerInternal;

    /**
     * Fetched in the constructor so that region monitoring works before init runs; init fetches it
     * again.
     */
    private BCBeaconRegionManager mBeaconRegionManager;

    private VisitTracker mVisitTracker;

    private SiteManager mSiteManagerInternal;

    /**
     * Held weakly so this manager does not keep the app's callback alive. Once the callback is
     * collected, getBeaconManagerCallback returns null and events are dropped without notice.
     */
    private WeakReference<BCBeaconManagerCallback> mBeaconManagerCallback;

    /**
     * True while the listeners added by init are considered registered; init, cleanUp, isAttached
     * and the service callback read and set it.
     */
    private Boolean bAttached = false;

    /**
     * Bound to the main looper, which is why every delivery through runAsync lands on the UI
     * thread.
     */
    private Handler mHandler;

    public BCBeaconManager() {
        mHandler = new Handler(Looper.getMainLooper());
        mBeaconRegionManager = ServiceLocator.getInstance().getBeaconRegionManager();
    }

    /**
     * Register callback to receive device discovery status updates
     */
    public void registerCallback(BCBeaconManagerCallback callback)
    {
        // Replaces any earlier callback, so each manager serves only one callback at a time.
        mBeaconManagerCallback = new WeakReference<>(callback);

        // If the service is already running, attach now; otherwise onDidStartService in
        // mValteNorSDKServiceCallback attaches later.
        if (ValteNorSDKService.getServiceContext() != null)
        {
            init();
        }

        // Registered under uniqueTag whether or not init ran, so later service starts and stops
        // still reach this manager.
        ValteNorSDKService.registerServiceCallback(uniqueTag, mValteNorSDKServiceCallback);

    }

    /**
     * Unregister the callback
     */
    public void unregisterCallback(BCBeaconManagerCallback callback)
    {
        // Detaches from the internal components before dropping the callback. The argument is not
        // compared with the stored callback, so any call clears it.
        cleanUp();

        if (mBeaconManagerCallback != null)
        {
            synchronized (mBeaconManagerCallback)
            {
                mBeaconManagerCallback.clear();
            }
        }
    }

    /**
     * Resolves the shared components and registers listeners: the beacon listener under uniqueTag,
     * and the single mSiteListener with both the visit tracker and the site manager under this
     * instance. requestStateForBeacon and requestStateForSite use the components set here.
     */
    private void init()
    {
        mBeaconManagerInternal = ServiceLocator.getInstance().getBeaconManagerInternal();
        mBeaconRegionManager = ServiceLocator.getInstance().getBeaconRegionManager();
        mVisitTracker = ServiceLocator.getInstance().getVisitTracker();
        mSiteManagerInternal = ServiceLocator.getInstance().getSiteManager();

        mBeaconManagerInternal.addListener(uniqueTag, mBeaconManagerInternalCallback);
        mVisitTracker.addObserver(this, mSiteListener);
        mSiteManagerInternal.addListener(this, mSiteListener);

        bAttached = true;
    }

    /**
     * Undoes init; each component is null-checked because cleanUp can run before any init.
     */
    private void cleanUp()
    {
        if (mBeaconManagerInternal != null)
        {
            mBeaconManagerInternal.removeListener(uniqueTag);
        }

        if (mVisitTracker != null)
        {
            mVisitTracker.removeObserver(this);
        }

        if (mSiteManagerInternal != null)
        {
            mSiteManagerInternal.removeListener(this);
        }

        bAttached = false;
    }

    public boolean isAttached()
    {
        synchronized (bAttached)
        {
            return bAttached;
        }
    }

    public void startMonitoringBeaconRegion(BCBeaconRegion region)
    {
        // Regions with a proximity UUID that is not valid or a blank identifier are ignored, and
        // no error is reported.
        if (region == null || !(region instanceof BCBeaconRegion) || !StringUtils.isValidUuid(region.getProximityUUIDString()) || StringUtils.isBlank(region.getIdentifier()))
        {
            return;
        }

        // The app-managed flag is what lets getMonitoredBeaconRegions return this region later.
        region.setIsAppManaged(true);
        mBeaconRegionManager.cacheRegion(region, true);
    }

    public void stopMonitoringBeaconRegion(BCBeaconRegion region)
    {
        if (region == null)
        {
            return;
        }

        // A null region is ignored; any other region goes to the region manager without further
        // checks.
        mBeaconRegionManager.removeCachedRegion(region, true);
    }

    public List<BCBeaconRegion> getMonitoredBeaconRegions()
    {
        // get all monitored regions and keep only the app-managed ones
        List<BCBeaconRegion> beaconRegions = mBeaconRegionManager.getCachedBeaconRegions();
        // Drops cached regions not marked app-managed, so regions cached without that flag are
        // never returned to the app.
        beaconRegions = CollectionFilters.filterRegionsByAppManaged(beaconRegions, true);
        return beaconRegions;
    }

    public void requestStateForSite(BCSite site)
    {
        if (site == null || StringUtils.isBlank(site.getSiteID()))
        {
            return;
        }

        // Null sites and sites with a blank ID were ignored above; nothing is returned from this
        // call.
        mSiteManagerInternal.notifySiteState(site);
    }

    public void requestStateForBeacon(BCBeacon b)
    {
        // The default answer, kept when the internal beacon manager does not know the beacon.
        final BCBeacon.BCBeaconState state = BCBeacon.BCBeaconState.BC_BEACON_STATE_UNKNOWN;

        if (b == null)
        {
            return;
        }

        // A one-element list, so the predicate built from it is never null. An empty serial number
        // matches no beacon, so the state stays UNKNOWN.
        List<String> beaconSerialNumbers = Arrays.asList(b.getSerialNumber());

        List<BCBeaconInternal> beaconsToProcess = mBeaconManagerInternal.filterBeacons(getPredicateForFilteringBySerialNumber(beaconSerialNumbers));

        BCBeacon.BCBeaconState beaconState = state;

        // For a known beacon, the state is INSIDE when the visit tracker holds an active visit for
        // its serial number and OUTSIDE otherwise. For example, a ranged beacon with no open visit
        // yields BC_BEACON_STATE_OUTSIDE.
        if (beaconsToProcess != null && beaconsToProcess.size() > 0)
        {
            if (mVisitTracker.getActiveVisit(b.getSerialNumber()) == null)
            {
                beaconState = BCBeacon.BCBeaconState.BC_BEACON_STATE_OUTSIDE;
            }
            else
            {
                beaconState = BCBeacon.BCBeaconState.BC_BEACON_STATE_INSIDE;
            }
        }

        final BCBeacon finalizedBeacon = b;
        final BCBeacon.BCBeaconState finalizedState = beaconState;

        // run callback with appropriate state
        runAsync(new Runnable()
        {
            @Override
            public void run()
            {
                BCBeaconManagerCallback callback = getBeaconManagerCallback();
                if (callback != null)
                {
                    callback.didDetermineState(finalizedState, finalizedBeacon);
                }
            }
        });
    }

    /**
     * Reads the weak reference under its lock. Returns null when no callback was registered or the
     * app's callback has been collected, and every delivery checks for that null.
     */
    private BCBeaconManagerCallback getBeaconManagerCallback()
    {
        if (mBeaconManagerCallback != null)
        {
            BCBeaconManagerCallback callback = null;
            synchronized (mBeaconManagerCallback)
            {
                callback = mBeaconManagerCallback.get();
            }

            return callback;
        }

        return null;
    }

    /**
     * Builds a predicate that accepts a beacon whose serial number equals any listed one, ignoring
     * case. A null or empty list yields null, but every caller here passes a non-empty list.
     */
    private BCPredicate<BCBeaconInternal> getPredicateForFilteringBySerialNumber(final List<String> serialNumbers)
    {
        if (serialNumbers != null && serialNumbers.size() > 0)
        {
            return new BCPredicate<BCBeaconInternal>()
            {
                @Override
                public boolean apply(BCBeaconInternal beacon)
                {
                    return matchesSerialNumber(beacon);
                }

                public boolean matchesSerialNumber(BCBeaconInternal beacon)
                {
                    for (String serialNumber : serialNumbers)
                    {
                        // Empty entries are skipped so they never match. With serialNumbers
                        // ["ab12"], a beacon with serial "AB12" matches.
                        if (!serialNumber.isEmpty() && serialNumber.equalsIgnoreCase(beacon.getSerialNumber()))
                        {
                            return true;
                        }
                    }

                    return false;
                }
            };
        }

        return null;
    }

    /**
     * Follows the SDK service lifecycle. A stop only marks the manager as detached and leaves
     * listeners in place; a start re-runs init only when the manager is not attached.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback()
    {
        @Override
        public void onDidStopService()
        {
            synchronized (bAttached)
            {
                bAttached = false;
            }
        }

        @Override
        public void onDidFailWithError(BCError error)
        {
        }

        @Override
        public void onDidStartService()
        {
            synchronized (bAttached)
            {
                if (!bAttached)
                {
                    init();
                }
            }
        }

        @Override
        public void onScanResult(String deviceID)
        {

        }

        @Override
        public void onScanStart(String deviceID, long timestamp)
        {

        }

        @Override
        public void onScanStop(String deviceID, long timestamp)
        {

        }
    };

    /**
     * Each ranging event with a non-empty list is forwarded on the main thread; null or empty
     * lists produce no call.
     */
    private BeaconListenerAdapter mBeaconManagerInternalCallback = new BeaconListenerAdapter()
    {
        @Override
        void onIBeaconsRanged(final List<? extends BCBeacon> iBeacons)
        {
            if (iBeacons != null && iBeacons.size() > 0)
            {
                runAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BCBeaconManagerCallback callback = getBeaconManagerCallback();
                        if (callback != null)
                        {
                            // The received list object is passed on as it is, cast to
                            // List<BCBeacon>, without a snapshot.
                            callback.didRangeIBeacons((List<BCBeacon>) iBeacons);
                        }
                    }
                });
            }
        }

        @Override
        void onEddystoneBeaconsRanged(final List<? extends BCBeacon> eddystoneBeacons)
        {
            if (eddystoneBeacons != null && eddystoneBeacons.size() > 0)
            {
                runAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BCBeaconManagerCallback callback = getBeaconManagerCallback();
                        if (callback != null)
                        {
                            callback.didRangeEddystoneBeacons((List<BCBeacon>) eddystoneBeacons);
                        }
                    }
                });
            }
        }

        @Override
        void onValteNorBeaconsRanged(List<? extends BCBeacon> valteNorBeacons)
        {
            if (valteNorBeacons != null && valteNorBeacons.size() > 0)
            {
                // The list is copied before posting, so the callback sees the beacons as they were
                // when the event arrived, even if the source list changes before the Runnable
                // runs.
                final List<BCBeacon> beacons = new ArrayList<>(valteNorBeacons);
                runAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BCBeaconManagerCallback callback = getBeaconManagerCallback();
                        if (callback != null)
                        {
                            callback.didRangeValteNorBeacons(beacons);
                        }
                    }
                });
            }
        }

        @Override
        void onBeaconsRanged(List<? extends BCBeacon> allBeacons)
        {
            if (allBeacons != null && allBeacons.size() > 0)
            {
                final List<BCBeacon> beacons = new ArrayList<>(allBeacons);
                runAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BCBeaconManagerCallback callback = getBeaconManagerCallback();
                        if (callback != null)
                        {
                            callback.didRangeBeacons(beacons);
                        }
                    }
                });
            }
        }

        @Override
        void onBeaconFirstDiscovered(BCBeacon beacon)
        {
            // Only beacons that have shown an Eddystone URL frame are reported, and only if their
            // URL parses as a java.net.URL. A malformed URL is logged at debug level and produces
            // no callback.
            if (beacon != null && beacon.hasDiscoveredEddystoneURLFrame() && beacon.getEddystone() != null)
            {
                try
                {
                    final URL url = new URL(beacon.getEddystone().getURL());
                    runAsync(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            BCBeaconManagerCallback callback = getBeaconManagerCallback();
                            if (callback != null)
                            {
                                callback.didDiscoverEddystoneURL(url);
                            }
                        }
                    });
                }
                catch (MalformedURLException e)
                {
                    Logger.Printer.debug(TAG, "%s, url: %s", e, beacon.getEddystone().getURL());
                }
            }
        }

        @Override
        void onNewbornBeaconsRanged(final List<? extends BCBeacon> newbornBeacons)
        {
            if (newbornBeacons != null && newbornBeacons.size() > 0)
            {
                runAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BCBeaconManagerCallback callback = getBeaconManagerCallback();
                        if (callback != null)
                        {
                            callback.didRangeNewbornBeacons((List<BCBeacon>) newbornBeacons);
                        }
                    }
                });
            }
        }

        // Unregisters this manager's beacon listener so no further ranging events arrive; the site
        // and visit listeners stay registered.
        @Override
        void onDiscoveryStopped()
        {
            if (mBeaconManagerInternal != null)
            {
                mBeaconManagerInternal.removeListener(uniqueTag);
            }
        }
    };

    /**
     * One listener object serves both the visit tracker and the site manager. Only site state
     * changes, site entries and exits, and beacon visit begins and ends are forwarded; the other
     * events are ignored.
     */
    private SiteListener mSiteListener = new SiteListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {

        }

        @Override
        public void onSiteStateChanged(final BCSite.BCSiteState determineState, final BCSite site)
        {
            runAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    BCBeaconManagerCallback callback = getBeaconManagerCallback();
                    if (callback != null)
                    {
                        callback.didDetermineState(determineState, site);
                    }
                }
            });
        }

        @Override
        public void onSitesRanged(List<BCSiteInternal> sitesInRange, Map<String, List<BCBeaconInternal>> beaconsInSitesBySiteID)
        {
        }

        @Override
        public void onSitesCached(List<BCSiteInternal> asList)
        {
        }

        @Override
        public void onSitesSynced(List<BCSiteInternal> asList)
        {
        }

        @Override
        public void onSiteExited(BCSiteInternal site)
        {
            final BCSite siteRef = site;
            runAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    BCBeaconManagerCallback callback = getBeaconManagerCallback();
                    if (callback != null)
                    {
                        callback.didExitSite(siteRef);
                    }
                }
            });
        }

        @Override
        public void onSiteEntered(BCSiteInternal site)
        {
            final BCSite siteRef = site;
            runAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    BCBeaconManagerCallback callback = getBeaconManagerCallback();
                    if (callback != null)
                    {
                        callback.didEnterSite(siteRef);
                    }
                }
            });
        }

        @Override
        public void onBeaconVisitsEnded(List<String> beaconSerialNumbersExited)
        {
            if (beaconSerialNumbersExited != null && beaconSerialNumbersExited.size() > 0)
            {
                // Serial numbers are turned into the beacons the internal manager currently
                // matches, so serial numbers it does not know drop out. didExitBeacons may
                // therefore receive fewer beacons than serial numbers.
                List<BCBeaconInternal> beaconsToProcess = mBeaconManagerInternal.filterBeacons(getPredicateForFilteringBySerialNumber(beaconSerialNumbersExited));
                final List<BCBeacon> beacons = new ArrayList<>(beaconsToProcess);

                runAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BCBeaconManagerCallback callback = getBeaconManagerCallback();
                        if (callback != null)
                        {
                            callback.didExitBeacons(beacons);
                        }
                    }
                });
            }
        }

        @Override
        public void onBeaconVisitsBegan(List<String> beaconSerialNumbersEntered)
        {
            if (beaconSerialNumbersEntered != null && beaconSerialNumbersEntered.size() > 0)
            {
                // Same mapping as for ended visits: only serial numbers matched by the internal
                // manager become beacons for didEnterBeacons.
                List<BCBeaconInternal> beaconsToProcess = mBeaconManagerInternal.filterBeacons(getPredicateForFilteringBySerialNumber(beaconSerialNumbersEntered));
                final List<BCBeacon> beacons = new ArrayList<>(beaconsToProcess);

                runAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BCBeaconManagerCallback callback = getBeaconManagerCallback();
                        if (callback != null)
                        {
                            callback.didEnterBeacons(beacons);
                        }
                    }
                });
            }
        }
    };

    /**
     * Always posts, even when already on the main thread, so delivery happens after the current
     * call returns and in posting order.
     */
    private void runAsync(Runnable runnable){
        mHandler.post(runnable);
    }
}
