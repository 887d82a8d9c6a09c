/*
 * Keeps an in-memory cache of sites keyed by site ID and fills it from beacon reports and server
 * sync results, persisting synced sites and two sync timestamps through the local store. Ranged
 * beacons are grouped by site ID; a site counts as entered once one of its beacons has a known
 * proximity, and it is exited when the exit monitor reports that every serial recorded for it has
 * gone. Each site has one activity monitor holding its state and ranged beacons, and one set of
 * recorded serial numbers. Ranging and caching also decide when to ask the download manager for a
 * full delta sync or a single-site fetch. Listener maps are copied under their lock before every
 * notification, so callbacks run without holding it.
 */
package com.valtenor.sdk;

import android.content.Intent;
import android.location.Location;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

class SiteManager {

    /**
     * Time of the last full save of the cache; null makes isSyncDue true, so the next ranged site
     * asks for a full delta sync.
     */
    private volatile Date lastSync;
    /**
     * Newest modifiedAt seen across cached sites; passed to cacheSitesSince as the point to fetch
     * changes from, and null after a reset.
     */
    private volatile Date lastModified;
    private SiteBeaconsCallback rangeListener;
    private SiteChangeListener siteCallback;
    private LocalStorageManager siteStore;
    /**
     * Each timestamp has its own lock, so reading one never waits on a write to the other.
     */
    private final Object syncLock = new Object();
    private final Object modifiedLock = new Object();

    /**
     * Resolved lazily because the store is only looked up once the service context exists; returns
     * null until then, so callers that persist must cope with no store.
     */
    private LocalStorageManager getSiteStore() {
        if (siteStore == null && ValteNorSDKService.getServiceContext() != null) {
            siteStore = ServiceLocator.getInstance().getLocalStorageManager();
        }
        return siteStore;
    }

    /**
     * Receives beacon updates from the beacon manager; cached and synced beacons only feed the
     * site cache, while ranged reports also drive site state and listeners.
     */
    private BeaconListenerAdapter rangingListener = new BeaconListenerAdapter() {
        @Override
        public void onBeaconsCached(List<? extends BCBeacon> beacons) {
            // Null or empty reports are ignored; the same guard appears in every callback below.
            if (beacons == null || beacons.size() <= 0) {
                return;
            }
            // The unchecked cast expects the beacon manager to deliver BCBeaconInternal objects;
            // any other element type fails with ClassCastException when cacheSitesFromBeacons
            // reads it.
            cacheSitesFromBeacons((List<BCBeaconInternal>) beacons);
        }

        @Override
        public void onBeaconsSynced(List<? extends BCBeacon> beacons) {
            if (beacons == null || beacons.size() <= 0) {
                return;
            }
            cacheSitesFromBeacons((List<BCBeaconInternal>) beacons);
        }

        @Override
        public void onValteNorBeaconsRanged(List<? extends BCBeacon> beacons) {
            Logger.Printer.debug("BCSiteManagerInternal", "ranged %d beacons", beacons == null ? 0 : beacons.size());
            if (beacons == null || beacons.size() <= 0) {
                return;
            }
            // Beacons without a site ID fall under the empty-string key; getSite returns null for
            // that key, so they skip all site logic but still reach onSitesRanged.
            Map<String,List<BCBeaconInternal>> beaconsBySite = groupBeaconsBySite(beacons);
            final List<BCSiteInternal> sitesInRange = new ArrayList<>();
            if (beaconsBySite.size() > 0) {
                for (String siteID : beaconsBySite.keySet()) {
                    List<BCBeaconInternal> siteBeacons = beaconsBySite.get(siteID);
                    // Serials are recorded before the site lookup, so beacons of sites not yet
                    // cached still build up the set that handleSerialsRemoved later empties to
                    // detect exit.
                    recordSerialNumbers(siteID, siteBeacons);
                    BCSiteInternal site = getSite(siteID);
                    if (site != null) {
                        sitesInRange.add(site);
                        // A monitor is created the first time a cached site is ranged, and it
                        // starts outside the inside state.
                        BCSiteActivityMonitor siteActivityMonitor = getOrCreateMonitor(site);
                        // The enter path runs only while the site is not already inside, so entry
                        // is announced once until notifySiteExit resets the monitor.
                        if (siteActivityMonitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                            // the site is entered once any of its ranged beacons has a known proximity
                            boolean beaconProximityUnknown = true;
                            for (BCBeacon beaconInternal : siteBeacons) {
                                if (beaconInternal.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                                    beaconProximityUnknown = false;
                                    break;
                                }
                            }
                            if (!beaconProximityUnknown) {
                                String debugMsg = "Did ENTER site " + site.getName() + ":" + site.getSiteID();
                                Logger.Printer.debug("BCSiteManagerInternal", debugMsg);
                                siteActivityMonitor.enteredSite();
                                // Entering pauses the scanner; notifySiteExit is the only place
                                // here that resumes it.
                                ValteNorSDKService.pauseBLEScanner();
                                List<SiteListener> clientListeners;
                                synchronized (listeners) {
                                    // Listeners are copied under the lock and called outside it,
                                    // so a callback may add or remove listeners without blocking
                                    // or disturbing the loop.
                                    clientListeners = new ArrayList<>(listeners.values());
                                }
                                for (SiteListener l : clientListeners) {
                                    if (l == null) continue;
                                    l.onSiteEntered(site);
                                }
                                if (siteCallback != null) {
                                    siteCallback.onSiteEntered(site);
                                }
                            }
                        }
                        // Ranged beacons are replaced on every report whether or not the site was
                        // entered this time.
                        siteActivityMonitor.setRangedBeacons(siteBeacons);
                        if (rangeListener != null) {
                            rangeListener.onSiteBeacons(site, siteBeacons);
                        }
                        // Every ranged, cached site is checked for a sync on every report;
                        // maybeSyncSite decides whether a request is actually made.
                        maybeSyncSite(site);
                    }
                }
            }
            // Monitors whose site is absent from this report get an empty ranged list, so stale
            // beacons do not linger between reports.
            for (BCSiteActivityMonitor monitor : activityMonitors.values()) {
                if (beaconsBySite.get(monitor.getSiteID()) == null) {
                    monitor.setRangedBeacons(new ArrayList<>());
                }
            }
            // sitesInRange holds only cached sites, while beaconsBySite also carries unknown site
            // IDs and the empty-string group.
            if (beaconsBySite.size() > 0) {
                List<SiteListener> clientListeners;
                synchronized (listeners) {
                    clientListeners = new ArrayList<>(listeners.values());
                }
                for (SiteListener l : clientListeners) {
                    if (l == null) continue;
                    l.onSitesRanged(sitesInRange, beaconsBySite);
                }
            }
        }

        @Override
        public void onDiscoveryStopped() {
            // Once discovery stops the cache and sync times are emptied, so the first ranged
            // beacons after a restart trigger a full sync again.
            cachedSites.clear();
            resetSyncTimes();
            // The exit monitor listener is registered again under the same key as in the
            // constructor.
            ServiceLocator.getInstance().getExitMonitor().addListener(SiteManager.this.getClass().getName(), serialListener);
        }
    };

    public Date getLastSync() {
        // Both timestamps are read and written only through these synchronized accessors.
        synchronized (syncLock) {
            return lastSync;
        }
    }

    private void setLastSync(Date lastSync) {
        synchronized (syncLock) {
            this.lastSync = lastSync;
        }
    }

    public Date getLastModified() {
        synchronized (modifiedLock) {
            return lastModified;
        }
    }

    private void setLastModified(Date lastModified) {
        synchronized (modifiedLock) {
            this.lastModified = lastModified;
        }
    }

    /**
     * Registers for beacon reports and serial removals under the class name as key. Restoring the
     * saved timestamps needs the local store, which needs the service context, so when no context
     * exists yet the restore is deferred to onDidStartService.
     */
    public SiteManager() {
        ServiceLocator.getInstance().getBeaconManagerInternal().addListener(getClass().getName(), rangingListener);
        ServiceLocator.getInstance().getExitMonitor().addListener(getClass().getName(), serialListener);
        if (ValteNorSDKService.getServiceContext() == null) {
            ValteNorSDKService.registerServiceCallback(getClass().getName(), new IValteNorSDKServiceCallback() {
                @Override public void onDidStopService() {}
                @Override public void onDidFailWithError(BCError error) {}
                @Override public void onScanStart(String filterName, long millis) {}
                @Override public void onScanStop(String filterName, long millis) {}
                @Override public void onScanResult(String filterName) {}
                @Override
                public void onDidStartService() {
                    Logger.Printer.debug("BCSiteManagerInternal", "onDidStartService");
                    restoreCache();
                }
            });
        }
        else {
            restoreCache();
        }
    }

    public void setSiteCallback(SiteChangeListener siteCallback) {
        this.siteCallback = siteCallback;
    }

    /**
     * Keyed by an owner object held weakly, so an entry vanishes once its owner is garbage
     * collected; adding a second listener for the same owner replaces the first.
     */
    private WeakHashMap<Object, SiteListener> listeners = new WeakHashMap<>();

    public void addListener(Object object, SiteListener listener) {
        synchronized (listeners) {
            listeners.put(object, listener);
        }
    }

    public void removeListener(Object object) {
        synchronized (listeners) {
            listeners.remove(object);
        }
    }
    
    public void setRangeListener(SiteBeaconsCallback listener) {
        this.rangeListener = listener;
    }

    /**
     * Resolved when the instance is built, because field initializers run before the constructor
     * body.
     */
    private LocationClient locationClient = ServiceLocator.getInstance().getLocationClient();

    /**
     * Combines cached sites within the radius of the current location with any site currently
     * inside that is synced or restored, even without a location fix. The list is sorted by
     * distance and then put into a HashSet, which does not keep that order.
     */
    public Set<BCSite> getSitesNear(double radiusInMeters) {
        Location here = locationClient.getLocation();
        List<BCSiteInternal> sitesInMemory = getCachedSites();
        List<BCSiteInternal> sitesNearby = new ArrayList<>();
        if (here != null) {
            if (sitesInMemory.size() > 0) {
                List<BCSiteInternal> sitesNearbyFromCache = CollectionFilters.filterSitesByDistance(sitesInMemory, here, radiusInMeters);
                if (sitesNearbyFromCache.size() > 0) {
                    sitesNearby.addAll(sitesNearbyFromCache);
                }
            }
        }
        for (BCSiteActivityMonitor monitor : activityMonitors.values()) {
            if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                BCSiteInternal site = getSite(monitor.getSiteID());
                // getSitesNear compares a live cached site against copies from getCachedSites, so
                // duplicates are avoided only as far as BCSiteInternal equality allows.
                if (site != null && site.isSyncedOrRestored() && !sitesNearby.contains(site)) {
                    sitesNearby.add(site);
                }
            }
        }
        List<? extends BCSite> sortedSitesNearby = CollectionFilters.sortSitesByDistance(sitesNearby, here, true);
        HashSet<BCSite> uniqueSitesNearby = new HashSet<>(sortedSitesNearby);
        return uniqueSitesNearby;
    }

    private Map<String, BCSiteInternal> cachedSites = new ConcurrentHashMap<>(); // site id -> site

    /**
     * Returns a new list of site.copy() results rather than the cached objects that getSite hands
     * out.
     */
    public List<BCSiteInternal> getCachedSites() {
        List<BCSiteInternal> sites = new ArrayList<>();
        for (BCSiteInternal site : cachedSites.values()) {
            sites.add(site.copy());
        }
        return sites;
    }

    /**
     * Storage is cleared only when a store is available, but memory and both timestamps are always
     * reset, making the next sync check due. Category 3 is the same one restoreCache and saveCache
     * use for the timestamps.
     */
    public void clearCache() {
        List<BCSiteInternal> sites = getCachedSites();
        if (getSiteStore() != null) {
            for (BCSiteInternal site : sites) {
                getSiteStore().removeSite(site);
            }
            getSiteStore().deleteCacheStates(3);
        }
        cachedSites.clear();
        resetSyncTimes();
    }

    /**
     * Returns the cached instance itself, so changes made by the caller affect the cache directly.
     */
    public BCSiteInternal getSite(String siteID) {
        if (StringUtils.isBlank(siteID)) {
            return null;
        }
        return cachedSites.get(siteID);
    }

    /**
     * Unknown or blank IDs are dropped silently, so the result can be smaller than the input set.
     */
    public Set<BCSite> getSites(Set<String> siteIDs) {
        if (siteIDs == null || siteIDs.size() <= 0) {
            return new HashSet<>();
        }
        Set<BCSite> sites = new HashSet<>();
        for (String siteID : siteIDs) {
            BCSiteInternal site = getSite(siteID);
            if (site != null) {
                sites.add(site);
            }
        }
        return sites;
    }

    /**
     * A site not in the cache is ignored; otherwise the timestamps are reset so the next sync
     * fetches everything again, and a package-scoped broadcast carries the removed site ID.
     */
    public void removeSite(BCSiteInternal site) {
        if (cachedSites.get(site.getSiteID()) == null) {
            return;
        }
        cachedSites.remove(site.getSiteID());
        resetSyncTimes();
        if (ValteNorSDKService.getServiceContext() != null) {
            String action = String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", ValteNorSDKService.getServiceContext().getPackageName());
            Intent intent = new Intent(action);
            intent.putExtra("ValteNorSDK_SITE_ID", site.getSiteID());
            ValteNorSDKService.getServiceContext().sendBroadcast(intent);
        }
    }

    /**
     * True when the site is unknown, never synced, or last synced longer ago than the refresh
     * interval; with an interval of 3,600,000 ms and syncedAt two hours ago, 7,200,000 > 3,600,000
     * gives true.
     */
    public boolean needsSync(String siteID) {
        BCSiteInternal site = getSite(siteID);
        return site == null || site.getSyncedAt() == null || System.currentTimeMillis() - site.getSyncedAt().getTime() > ServiceLocator.getInstance().getAppSettings().getCacheRefreshTimeInterval();
    }

    /**
     * A full delta sync is possible once one has completed in this session or was restored, or
     * when the app caches all beacons.
     */
    public boolean isSyncAvailable() {
        return getLastSync() != null || ServiceLocator.getInstance().getAppSettings().isCacheAllBeaconsForApp();
    }

    /**
     * Due when no full sync is recorded or the last one is older than the refresh interval; a sync
     * 30 minutes ago against a one-hour interval gives 1,800,000 > 3,600,000, false.
     */
    public boolean isSyncDue() {
        return getLastSync() == null || System.currentTimeMillis() - getLastSync().getTime() > ServiceLocator.getInstance().getAppSettings().getCacheRefreshTimeInterval();
    }

    public BCInternalDefinitions.BCCachingStatus cacheSite(BCSiteInternal receivedSite) throws Exception {
        return cacheSite(receivedSite, false);
    }

    /**
     * Returns SKIPPED when the site is already cached, the call is not forced and the received
     * site is not synced; otherwise the result says whether the site was newly cached, synced, or
     * both.
     */
    public BCInternalDefinitions.BCCachingStatus cacheSite(BCSiteInternal receivedSite, boolean forceSync) throws Exception {
        if (receivedSite == null) {
            throw new Exception("Expected BCSiteInternal is null");
        } else if (!(receivedSite instanceof BCSiteInternal)) {
            throw new Exception("Expected an object of type BCSiteInternal, got " + receivedSite.getClass().getName());
        }
        BCInternalDefinitions.BCCachingStatus cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED;
        BCSiteInternal cachedSite = getSite(receivedSite.getSiteID());
        // A new site is stored as the received object itself, so callers keep a reference to the
        // cached instance.
        if (cachedSite == null) {
            cachedSites.put(receivedSite.getSiteID(), receivedSite);
            receivedSite.setCachedAt(new Date());
            cachingStatus = receivedSite.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED ? BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED : BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED;
            if (ValteNorSDKService.getServiceContext() != null) {
                String action = String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_CACHE_SITE", ValteNorSDKService.getServiceContext().getPackageName());
                Intent intent = new Intent(action);
                intent.putExtra("ValteNorSDK_SITE", receivedSite);
                ValteNorSDKService.getServiceContext().sendBroadcast(intent);
            }
            cachedSite = receivedSite;
        } else if (forceSync || receivedSite.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            cachedSite.copyApiPropertiesFromSite(receivedSite);
            cachingStatus = receivedSite.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED ? BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED : BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED;
            for (BCBeacon serialedBeacon : receivedSite.getCachedBeacons()) {
                BCBeaconInternal beaconInternal = (BCBeaconInternal) serialedBeacon;
                beaconInternal.setSite(receivedSite);
            }
        }
        // Runs even for a skipped site, so the cached site always takes the received status and,
        // for synced, access-synced or unauthorized, a fresh syncedAt.
        updateSyncStatus(cachedSite, receivedSite.getSyncStatus());
        if (cachingStatus != BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED) {
            // Only synced results are written to storage; plain cached sites stay in memory.
            if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                getSiteStore().saveSite(cachedSite);
            }
            List<SiteListener> clientListeners;
            synchronized (listeners) {
                clientListeners = new ArrayList<>(listeners.values());
            }
            for (SiteListener l : clientListeners) {
                if (l == null) continue;
                // CACHED_AND_SYNCED satisfies both checks, so a listener gets onSitesCached and
                // then onSitesSynced for the same site.
                if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    l.onSitesCached(Arrays.asList(cachedSite));
                }
                if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    l.onSitesSynced(Arrays.asList(cachedSite));
                }
            }
            // The site callback hears only about synced sites, through onSitesAdded.
            if (siteCallback != null && (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED)) {
                siteCallback.onSitesAdded(Arrays.asList(cachedSite));
            }
        }
        return cachingStatus;
    }

    /**
     * Reads the timestamps saved by saveCache under a key built from the app token; when the key
     * is absent both fields keep their current values.
     */
    private void restoreCache() {
        LocalStorageManager storage = getSiteStore();
        if (storage == null) return;
        String objectKey = "BCSiteManagerInternal" + ServiceLocator.getInstance().getAppSettings().getAppToken();
        Map<String, BeaconTimestamps> objects = storage.getCacheStates(3);
        if (objects.containsKey(objectKey)) {
            BeaconTimestamps container = objects.get(objectKey);
            setLastSync(container.getCheckedAt());
            setLastModified(container.getConfirmedAt());
        }
    }

    /**
     * With sync available and due, one delta request since lastModified replaces any per-site
     * fetch. With sync available but not due, a single-site fetch happens only if nearby discovery
     * is on. With no sync available, a site needing sync is fetched alone; for example lastSync
     * null and cache-all off takes that per-site path.
     */
    private void maybeSyncSite(BCSite site) {
        if (site == null) {
            return;
        }
        if (isSyncAvailable()) {
            if (isSyncDue()) {
                ServiceLocator.getInstance().getDownloadOperationManager().cacheSitesSince(getLastModified());
                return;
            }
            else if (!ServiceLocator.getInstance().getAppSettings().isDiscoverBeaconsNearby()) {
                return;
            }
        }
        if (needsSync(site.getSiteID())) {
            try {
                ServiceLocator.getInstance().getDownloadOperationManager().cacheSiteWithId(site.getSiteID());
            }
            catch (Exception e) {
                Logger.Printer.error("BCSiteManagerInternal", e.toString());
            }
        }
    }

    /**
     * Only synced or restored beacons that carry a site ID are used. The siteIDs list makes a sync
     * check for an existing unsynced site run once per site per call: after the first beacon of a
     * new site caches it, later beacons of that site find it cached and their ID is already
     * listed.
     */
    private void cacheSitesFromBeacons(List<BCBeaconInternal> beacons) {
        List<String> siteIDs = new ArrayList<>();
        List<BCSiteInternal> sitesForCaching = new ArrayList<>();
        List<BCSiteInternal> sitesRestored = new ArrayList<>();
        for (BCBeaconInternal beacon : beacons) {
            if (beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED && beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                continue;
            }
            if (StringUtils.isBlank(beacon.getSiteID())) {
                continue;
            }
            BCSiteInternal existingSite = getSite(beacon.getSiteID());
            if (existingSite != null) {
                // A beacon is relinked when it has no site or points to one with a different ID,
                // so beacons share the cached instance.
                if (beacon.getSite() == null || !beacon.getSite().getSiteID().equals(existingSite.getSiteID())) {
                    beacon.setSite(existingSite);
                }
                if ((!siteIDs.contains(beacon.getSiteID())) && (existingSite.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED)) {
                    maybeSyncSite(existingSite);
                }
            }
            else {
                // An unknown site is first restored from storage, marked RESTORED, and otherwise
                // created as a placeholder with just the beacon's site ID and name.
                BCSiteInternal site = restoreSite(beacon.getSiteID());
                if (site == null) {
                    site = new BCSiteInternal();
                    site.setSiteID(beacon.getSiteID());
                    site.setName(beacon.getSiteName());
                }
                else {
                    sitesRestored.add(site);
                }
                try {
                    // A new site returns CACHED or CACHED_AND_SYNCED here; a restored one keeps
                    // RESTORED, because cacheSite passes its own status back to updateSyncStatus.
                    BCInternalDefinitions.BCCachingStatus result = cacheSite(site);
                    if (result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED || result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        sitesForCaching.add(site);
                        maybeSyncSite(site);
                        beacon.setSite(site);
                    }
                }
                catch (Exception e) {
                    Logger.Printer.error("BCSiteManagerInternal", e.toString());
                }
            }
            siteIDs.add(beacon.getSiteID());
        }
        if (sitesForCaching.size() > 0) {
            List<SiteListener> clientListeners;
            synchronized (listeners) {
                clientListeners = new ArrayList<>(listeners.values());
            }
            for (SiteListener l : clientListeners) {
                if (l == null) continue;
                l.onSitesCached(sitesForCaching);
            }
        }
        // Restored sites are reported even if caching them threw, since they are collected before
        // cacheSite runs.
        if (sitesRestored.size() > 0 && siteCallback != null) {
            siteCallback.onSitesRestored(sitesRestored);
        }
    }

    /**
     * Results arriving while discovery is stopped are dropped, matching the cache clear done in
     * onDiscoveryStopped.
     */
    public void cacheSitesFromSyncResult(BCSiteSyncResult syncResult) {
        List<BCSiteInternal> sitesForCaching = new ArrayList<>();
        List<BCSiteInternal> sitesSynced = new ArrayList<>();
        if (!ServiceLocator.getInstance().getBeaconManagerInternal().isDiscovering()) {
            Logger.Printer.debug("BCSiteManagerInternal", "cacheSitesFromSyncResult when isDiscoveringBeacons() returns false.");
            return;
        }
        String statusMsg = String.format("Sync result %d with %d sites for siteID: %s", syncResult.getHttpStatusCode(), syncResult.getSites() != null ? syncResult.getSites().size() : 0, syncResult.getSiteID());
        Logger.Printer.debug("BCSiteManagerInternal", statusMsg);
        if (syncResult.getHttpStatusCode() == HttpURLConnection.HTTP_OK) {
            // A failure on one site is logged and the loop continues with the rest.
            for (BCSiteInternal receivedSite : syncResult.getSites()) {
                try {
                    BCInternalDefinitions.BCCachingStatus result = cacheSite(receivedSite);
                    if (result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED || result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        sitesForCaching.add(receivedSite);
                    }
                    if (result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED || result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        // sitesSynced holds the cached instance, which for an updated site is not
                        // the received object collected in sitesForCaching.
                        BCSiteInternal cachedSite = getSite(receivedSite.getSiteID());
                        sitesSynced.add(cachedSite);
                    }
                }
                catch (Exception e) {
                    Logger.Printer.error("BCSiteManagerInternal", e.toString());
                }
            }
            // Only a result covering the latest data for the whole app moves the saved timestamps
            // forward.
            if (syncResult.isIncludingLatestForApp()) {
                saveCache();
            }
        }
        else {
            // Client errors 400, 401, 403, 404 and any status from 500 up mark the requested site
            // UNAUTHORIZED, which stamps syncedAt so needsSync waits a full interval before
            // retrying; other codes leave the site unchanged.
            if (syncResult.getHttpStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST
                  || syncResult.getHttpStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED
                  || syncResult.getHttpStatusCode() == HttpURLConnection.HTTP_FORBIDDEN
                  || syncResult.getHttpStatusCode() == HttpURLConnection.HTTP_NOT_FOUND
                  || syncResult.getHttpStatusCode() >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                BCSiteInternal site = getSite(syncResult.getSiteID());
                if (site != null) {
                    updateSyncStatus(site, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                }
            }
            // Failed results return here, so no listener hears about them.
            return;
        }
        List<SiteListener> clientListeners;
        synchronized (listeners) {
            clientListeners = new ArrayList<>(listeners.values());
        }
        for (SiteListener l : clientListeners) {
            if (l == null) continue;
            if (sitesForCaching.size() > 0) {
                l.onSitesCached(sitesForCaching);
            }
            if (sitesSynced.size() > 0) {
                l.onSitesSynced(sitesSynced);
            }
        }
        if (siteCallback != null) {
            if (sitesSynced.size() > 0) {
                siteCallback.onSitesAdded(sitesSynced);
            }
        }
    }

    /**
     * Returns null when no store is available, the site is not stored, or the stored copy has no
     * ID.
     */
    private BCSiteInternal restoreSite(String siteID) {
        if (getSiteStore() != null) {
            BCSiteInternal site = getSiteStore().getSiteById(siteID);
            if (site != null && site.getSiteID() != null) {
                updateSyncStatus(site, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
                return site;
            }
        }
        return null;
    }

    /**
     * An access-synced update never lowers a site that is already synced or restored; it keeps the
     * old status but still gets a new syncedAt. The stamp follows the requested status, so SYNCED,
     * ACCESS_SYNCED and UNAUTHORIZED all restart the needsSync interval.
     */
    private void updateSyncStatus(BCSiteInternal site, BCBeacon.BCSyncStatus newStatus) {
        boolean isEvictedFromRestored = site.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED && newStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;
        BCBeacon.BCSyncStatus updatedStatus = newStatus;
        if (site.isSyncedOrRestored() && newStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED) {
            updatedStatus = site.getSyncStatus();
        }
        site.setSyncStatus(updatedStatus);
        if (newStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED
          || newStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED
          || newStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
            site.setSyncedAt(new Date());
        }
        // A restored site turned unauthorized is written back so storage keeps the new status.
        if (isEvictedFromRestored) {
            getSiteStore().saveSite(site);
        }
    }

    /**
     * One monitor per site ID; entries are created on first range and this class removes none.
     */
    private Map<String, BCSiteActivityMonitor> activityMonitors = new ConcurrentHashMap<>();
    private BCSiteActivityMonitor getOrCreateMonitor(BCSiteInternal site) {
        BCSiteActivityMonitor siteActivityMonitor = activityMonitors.get(site.getSiteID());
        if (siteActivityMonitor == null) {
            siteActivityMonitor = new BCSiteActivityMonitor(site.getSiteID());
            activityMonitors.put(site.getSiteID(), siteActivityMonitor);
        }
        return siteActivityMonitor;
    }

    /**
     * Serials seen while ranging, per site; the inner sets are plain HashSets, so
     * recordSerialNumbers and handleSerialsRemoved both change them under a lock on this map.
     */
    private Map<String, Set<String>> serialNumbersBySite = new ConcurrentHashMap<>(); // site id -> serialnumbers
    private Set<String> getSerialNumbers(String siteID) {
        if (siteID == null) {
            // A null site ID maps to the empty-string key, the same key groupBeaconsBySite uses.
            siteID = "";
        }
        Set<String> serialNumbers = serialNumbersBySite.get(siteID);
        if (serialNumbers == null) {
            serialNumbers = new HashSet<>();
            serialNumbersBySite.put(siteID, serialNumbers);
        }
        return serialNumbers;
    }
    private void recordSerialNumbers(String siteID, List<BCBeaconInternal> beacons) {
        synchronized (serialNumbersBySite) {
            Set<String> serialNumbers = getSerialNumbers(siteID);
            for (BCBeaconInternal i : beacons) {
                serialNumbers.add(i.getSerialNumber());
            }
        }
    }
    /**
     * Beacon order is kept within each site; beacons A(s1), B(no site), C(s1) give {"s1": [A, C],
     * "": [B]}.
     */
    private Map<String,List<BCBeaconInternal>> groupBeaconsBySite(List<? extends BCBeacon> list) {
        Map<String, List<BCBeaconInternal>> beacons = new HashMap<>();
        if (list == null || list.size() <= 0) {
            return beacons;
        }
        for (BCBeacon b : list) {
            BCBeaconInternal beaconInternal = (BCBeaconInternal) b;
            String siteID = beaconInternal.getSiteID();
            if (siteID == null) {
                siteID = "";
            }
            List<BCBeaconInternal> siteList = beacons.get(siteID);
            if (siteList == null) {
                siteList = new ArrayList<>();
                siteList.add(beaconInternal);
                beacons.put(siteID, siteList);
            }
            else {
                siteList.add(beaconInternal);
            }
        }
        return beacons;
    }
    /**
     * Receives the serials the exit monitor reports as gone and checks them against sites
     * currently inside.
     */
    private StringListCallback serialListener = new StringListCallback() {
        @Override
        public void onResult(List<String> serials) {
            handleSerialsRemoved(serials);
        }
    };
    /**
     * Clears the inside state, resumes the scanner paused on entry, then notifies listeners and
     * the site callback.
     */
    private void notifySiteExit(BCSiteActivityMonitor monitor, BCSiteInternal site) {
        Logger.Printer.debug("BCSiteManagerInternal", "Did EXIT site %s:%s", site.getName(), site.getSiteID());
        monitor.exitedSite();
        ValteNorSDKService.resumeBLEScanner();
        List<SiteListener> clientListeners;
        synchronized (listeners) {
            clientListeners = new ArrayList<>(listeners.values());
        }
        for (SiteListener l : clientListeners) {
            if (l == null) continue;
            l.onSiteExited(site);
        }
        if (siteCallback != null) {
            siteCallback.onSiteExited(site);
        }
    }
    /**
     * A site that has never been ranged has no monitor and is reported as UNKNOWN.
     */
    public void notifySiteState(BCSite site) {
        BCSiteActivityMonitor monitor = activityMonitors.get(site.getSiteID());
        BCSite.BCSiteState state = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
        if (monitor != null) {
            state = monitor.getSiteState();
        }
        List<SiteListener> clientListeners;
        synchronized (listeners) {
            clientListeners = new ArrayList<>(listeners.values());
        }
        for (SiteListener l : clientListeners) {
            if (l == null) continue;
            l.onSiteStateChanged(state, site);
        }
    }

    /**
     * lastModified becomes the newest of its previous value and every cached modifiedAt; with a
     * previous 10:00 and sites at 09:00 and 11:00 it becomes 11:00, and with no dates at all it
     * stays null. lastSync is always set to now.
     */
    private void saveCache() {
        Date sessionLastModified = getLastModified();
        for (BCSiteInternal site : getCachedSites()) {
            if (site.getModifiedAt() == null) {
                continue;
            }
            if (sessionLastModified == null || site.getModifiedAt().getTime() - sessionLastModified.getTime() > 0) {
                sessionLastModified = site.getModifiedAt();
            }
        }
        if (sessionLastModified != null) {
            setLastModified(sessionLastModified);
        }
        setLastSync(new Date());

        // Only the timestamps are saved here; sites themselves are saved as they sync in
        // cacheSite.
        if (getSiteStore() != null) {
            BeaconTimestamps objectTimestamps = new BeaconTimestamps();
            Map<String, BeaconTimestamps> objectDict = new HashMap<>();
            objectTimestamps.setCheckedAt(getLastSync());
            objectTimestamps.setConfirmedAt(getLastModified());
            objectDict.put("BCSiteManagerInternal" + ServiceLocator.getInstance().getAppSettings().getAppToken(), objectTimestamps);
            getSiteStore().saveCacheStates(objectDict, 3);
        }
    }

    /**
     * Clearing lastSync makes a sync due, and clearing lastModified makes the next delta request
     * start from null.
     */
    private void resetSyncTimes() {
        setLastSync(null);
        setLastModified(null);
    }

    /**
     * Works on a copy of the monitor keys and skips sites that are not inside. Reported serials
     * are removed from each inside site's set, and the site is exited when its set empties; a site
     * with {S1, S2} stays inside after [S1] and exits after [S2]. Ranging rebuilds the set through
     * recordSerialNumbers.
     */
    private void handleSerialsRemoved(List<String> serials) {
        Set<String> siteIDs = new HashSet<>(activityMonitors.keySet());
        synchronized (serialNumbersBySite) {
            for (String siteID : siteIDs) {
                BCSiteActivityMonitor monitor = activityMonitors.get(siteID);
                if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                    BCSiteInternal site = getSite(siteID);
                    if (site != null) {
                        Set<String> currentSerials = serialNumbersBySite.get(siteID);
                        Set<String> excludedSerials = new HashSet<>();
                        for (String s : currentSerials) {
                            if (serials.contains(s)) {
                                excludedSerials.add(s);
                            }
                        }
                        currentSerials.removeAll(excludedSerials);
                        if (currentSerials.isEmpty()) {
                            notifySiteExit(monitor, site);
                        }
                    }
                }
            }
        }
    }
}
