package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.valtenor.sdk.BCBeacon.BCSyncStatus;
import com.valtenor.sdk.BCInternalDefinitions.BCCachingStatus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered as a settings listener in the constructor, so onConfigChanged keeps
 * crowdSourceEnabled in step with the app settings.
 */
class BeaconManagerInternal implements SdkConfig.ConfigListener {
    /**
     * Set by startRanging and stopRanging. Only onRegionCacheChanged reads it, so region
     * monitoring follows the region cache only while ranging is on.
     */
    private volatile Boolean ranging = false;
    /**
     * Gate checked by onBeaconsRanged, onSyncResult, onBeaconDiscovered and cacheBeaconInternal;
     * while it is false, their input is dropped.
     */
    private volatile Boolean discovering = false;

    /**
     * Resolved lazily by getCacheStore and null until a service context exists, so every caller of
     * getCacheStore checks for null before touching storage.
     */
    private LocalStorageManager cacheStore;
    private BCBeaconRegion defaultRegion;


    /**
     * Fetches the storage manager only once a service context is present, then keeps it. Before
     * that it returns null, which loadState, clearBeaconCache and the save paths treat as no
     * persistence.
     */
    private LocalStorageManager getCacheStore() {
        if (cacheStore == null && ValteNorSDKService.getServiceContext() != null) {
            cacheStore = ServiceLocator.getInstance().getLocalStorageManager();
        }

        return cacheStore;
    }


    private boolean isRanging() {
        synchronized (ranging) {
            return ranging;
        }
    }


    private void setRanging(boolean value) {
        synchronized (ranging) {
            ranging = value;
        }
    }


    /**
     * Public view of the gate that stopDiscoveringBeacons clears before it wipes the caches.
     */
    public boolean isDiscovering() {
        synchronized (discovering) {
            return discovering;
        }
    }


    private void setDiscovering(boolean flag) {
        synchronized (discovering) {
            discovering = flag;
        }
    }


    /**
     * Built on first use and reused, so startMonitoringDefaultRegion and
     * stopMonitoringDefaultRegion put and remove the same identifier key in monitoredRegions.
     */
    private BCBeaconRegion getDefaultRegion() {
        if (defaultRegion == null) {
            defaultRegion = new BCBeaconRegion("61687109-905F-4436-91F8-E602F514C96D", "com.valtenor.ValteNor");
            defaultRegion.setNamespaceID("61687109E602F514C96D");
        }
        return defaultRegion;
    }


    private BCBeaconRegionManager beaconRegionManager;
    private DownloadOperationManager downloadManager;

    /**
     * Primary cache keyed by the upper-case random UUID that cacheBeaconInternal assigns; the four
     * maps below point into it.
     */
    private Map<String, BCBeaconInternal> cachedBeacons;
    /**
     * Each index maps one identifier to a cache identifier. Lookups resolve through cachedBeacons,
     * so an index entry left behind after its beacon is removed simply yields null.
     */
    private Map<String, String> cacheIdByIBeaconKey;
    private Map<String, String> cacheIdByBluetoothAddress;
    private Map<String, String> cacheIdByEddystoneUid;
    private Map<String, String> cacheIdByPeripheralId;

    /**
     * Keyed by region identifier; isInMonitoredRegion matches iBeacon and Eddystone-UID beacons
     * against these before they are cached.
     */
    private Map<String, BCBeaconRegion> monitoredRegions;

    private ExitMonitor exitMonitor;

    /**
     * Pulls the download, region and exit managers from ServiceLocator, so the locator must be
     * ready before this runs. No stored state is loaded here; only startDiscoveringBeacons does
     * that.
     */
    public BeaconManagerInternal() {
        // range beacon
        ranger = new BeaconRanger(this, rangingListener);

        // ConcurrentHashMap lets these maps be read and written without outside locking, but it
        // rejects null keys and values, so the puts throughout must keep their blank checks.
        cachedBeacons = new ConcurrentHashMap<>();
        cacheIdByIBeaconKey = new ConcurrentHashMap<>();
        cacheIdByBluetoothAddress = new ConcurrentHashMap<>();
        cacheIdByEddystoneUid = new ConcurrentHashMap<>();
        cacheIdByPeripheralId = new ConcurrentHashMap<>();
        monitoredRegions = new ConcurrentHashMap<>();
        lastSyncedAtBySite = new ConcurrentHashMap<>();
        siteTimestamps = new ConcurrentHashMap<>();
        accessTimestamps = new ConcurrentHashMap<>();
        // An empty state has no checkedAt, so needsAppSync and needsScheduledSync stay false until
        // loadState or an app sync result fills it.
        appSyncState = new BeaconTimestamps();

        downloadManager = ServiceLocator.getInstance().getDownloadOperationManager();
        beaconRegionManager = ServiceLocator.getInstance().getBeaconRegionManager();

        // The region manager reports cache changes to the same listener the ranger uses, and they
        // land in onRegionCacheChanged.
        beaconRegionManager.setListener(rangingListener);

        exitMonitor = ServiceLocator.getInstance().getExitMonitor();

        proximityUuidsSeen = new ConcurrentHashMap<>();
        adDataByType = new ConcurrentHashMap<>();
        listeners = new ConcurrentHashMap<>();

        // Read once here; later changes arrive through onConfigChanged.
        crowdSourceEnabled = ServiceLocator.getInstance().getAppSettings().isCrowdSourceBeaconUpdates();

        ServiceLocator.getInstance().getAppSettings().addListener(this);

        // On older API levels commandQueue stays null, and the queue controls,
        // applySettingsInternal and writeAdvertisingDataWithOptions return without doing anything.
        if (Build.VERSION.SDK_INT >= 18) {
            commandQueue = new BeaconCommandManager();
        }
    }

    private BeaconRanger ranger;
    /**
     * Per-site timestamps keyed by site id and per-beacon access timestamps keyed by beacon id.
     * loadState replaces both maps with the ones read from storage.
     */
    private Map<String, BeaconTimestamps> siteTimestamps;
    private Map<String, BeaconTimestamps> accessTimestamps;

    /**
     * App-wide timestamps, persisted under the app token as cache-state type 0; sites use type 1
     * and beacon access uses type 2.
     */
    private BeaconTimestamps appSyncState;
    private Map<String, Date> lastSyncedAtBySite;

    /**
     * Proximity UUIDs seen in advertisements. Only the keys matter, and
     * getMonitoredRegionIdentifiers adds them to its result.
     */
    private Map<String, Boolean> proximityUuidsSeen;
    /**
     * Per peripheral identifier, a map from ad type to the string counters kept by
     * recordDiscoveryCount; the values are cast back to maps when read.
     */
    private Map<String, Object> adDataByType;
    /**
     * Keyed by caller-chosen strings. Adding under an existing key replaces the previous listener,
     * and every callback loop iterates over all values.
     */
    private Map<String, BeaconListenerAdapter> listeners;
    private boolean crowdSourceEnabled;
    /**
     * Time of the last queued crowd-sourced settings update; triggerCrowdSourceUpdate waits at
     * least 180000 ms (three minutes) after it.
     */
    private Date lastCrowdSourceUpdate;

    /**
     * Blank keys are ignored without error, and a null listener makes the concurrent map throw.
     */
    public void addListener(String key, BeaconListenerAdapter listener) {
        if (!StringUtils.isBlank(key)) {
            listeners.put(key, listener);
        }
    }


    public void removeListener(String key) {
        listeners.remove(key);
    }


    /**
     * Internal listener shared by the ranger and the region manager. It turns their events into
     * region monitoring changes, listener callbacks, crowd-sourced updates and exit-monitor
     * updates.
     */
    private BeaconListenerAdapter rangingListener = new BeaconListenerAdapter() {
        @Override
        public void onRegionCacheChanged() {
            Logger.Printer.debug("BCBeaconManagerInternal", "onDidChangeBeaconRegionCache");
            if (isRanging()) {
                final List<BCBeaconRegion> regions = beaconRegionManager.getCachedBeaconRegions();
                stopMonitoringMissingRegions(regions);
                startMonitoringRegions(regions);
            }
        }

        @Override
        public void onBeaconsRanged(List<? extends BCBeacon> beacons) {
            Logger.Printer.debug("BCBeaconManagerInternal", "BCBeaconRanger ranged %d beacons", beacons.size());
            // Batches that arrive while discovery is off are dropped whole, so the exit monitor is
            // not fed either.
            if (!isDiscovering()) {
                return;
            }

            if (beacons != null && beacons.size() > 0) {

                // The lists are indexed as 0 all, 1 role id 1, 2 role id 3, 3 newborn, 4 iBeacon,
                // 5 Eddystone and 6 role id 2.
                final List<List<BCBeaconInternal>> categories = partitionBeaconsByRole(beacons);

                // Beacons with role id 3 are the only crowd-source candidates.
                final List<BCBeaconInternal> triggeringCrowdSource = categories.get(2);

                // Each listener receives all six lists, empty ones included; index 5 is passed
                // before index 4.
                for (final BeaconListenerAdapter listener : listeners.values()) {
                    listener.onBeaconsRanged(categories.get(0));
                    listener.onPublishBeaconsRanged(categories.get(1));
                    listener.onNewbornBeaconsRanged(categories.get(3));
                    listener.onEddystoneBeaconsRanged(categories.get(5));
                    listener.onIBeaconsRanged(categories.get(4));
                    listener.onValteNorBeaconsRanged(categories.get(6));
                }

                // A crowd-sourced update needs the setting on and at least one role-3 beacon in
                // this batch. triggerCrowdSourceUpdate then applies its own queue and time
                // throttles.
                if (crowdSourceEnabled) {
                    if (triggeringCrowdSource != null && triggeringCrowdSource.size() > 0) {
                        triggerCrowdSourceUpdate(triggeringCrowdSource);
                    }
                }
            }

            // Checked again so the exit monitor is not updated if discovery was stopped while the
            // listeners ran. The monitor receives the full, unfiltered batch.
            if (!isDiscovering()) return;
            exitMonitor.update(beacons);
        }
    };


    /**
     * Without storage this is a no-op, and the in-memory state stays as it is.
     */
    private void loadState() {
        final LocalStorageManager cacheStore = getCacheStore();
        if (cacheStore == null) {
            return;
        }
        final String appToken = ServiceLocator.getInstance().getAppSettings().getAppToken();
        // The app entry is looked up by the current app token; when none is stored, the existing
        // appSyncState is kept.
        Map<String, BeaconTimestamps> cacheStates = cacheStore.getCacheStates(0);
        if (cacheStates.containsKey(appToken)) {
            appSyncState = cacheStates.get(appToken);
        }

        // The site and access maps are replaced, not merged, so in-memory entries that are not in
        // storage are lost here.
        siteTimestamps = cacheStore.getCacheStates(1);
        accessTimestamps = cacheStore.getCacheStates(2);
    }


    /**
     * Does nothing while already discovering. When Bluetooth is off, the ranger is not started
     * here and must be started later through startScanning.
     */
    public void startDiscoveringBeacons() {
        if (!isDiscovering()) {
            Logger.Printer.warn("BCBeaconManagerInternal", "startDiscoveringBeacons");
            if (isBluetoothEnabled()) {
                ranger.start();
            }

            // State is loaded before the flag is set, so the first accepted discovery event
            // already sees the persisted timestamps in checkBeaconSync.
            loadState();

            setDiscovering(true);

            // needsScheduledSync needs a loaded checkedAt, so a first run with no stored state
            // skips this access-summary request.
            if (needsScheduledSync()) {
                downloadManager.cacheAllBeaconAccessSummariesForApp();
            }
        }
    }

    /**
     * No-op unless discovering. Region monitoring, listeners and persisted cache states survive;
     * only in-memory caches, indexes and timestamps are cleared.
     */
    public void stopDiscoveringBeacons() {
        if (isDiscovering()) {
            // The flag drops first, so discovery, ranging and sync callbacks bail out instead of
            // refilling maps that are being cleared.
            setDiscovering(false);

            ranger.stop();

            cachedBeacons.clear();
            cacheIdByIBeaconKey.clear();
            cacheIdByBluetoothAddress.clear();
            cacheIdByEddystoneUid.clear();
            cacheIdByPeripheralId.clear();
            siteTimestamps.clear();
            accessTimestamps.clear();
            // Reset in memory only; the stored app state comes back on the next
            // startDiscoveringBeacons.
            appSyncState = new BeaconTimestamps();
            lastSyncedAtBySite.clear();
            proximityUuidsSeen.clear();
            adDataByType.clear();

            setDiscovering(false);
            Logger.Printer.warn("BCBeaconManagerInternal", "Stopped discovering beacons.");
            // Listeners hear about the stop after everything is cleared, so a getCachedBeacons
            // call from the callback returns an empty list.
            for (final BeaconListenerAdapter listener : listeners.values()) {
                listener.onDiscoveryStopped();
            }
        }
    }


    /**
     * Adds the default region's UUID and every advertised proximity UUID to the set returned by
     * the region manager, and returns that same set object.
     */
    public Set<String> getMonitoredRegionIdentifiers() {
        Set<String> proximityUuids = ServiceLocator.getInstance().getBeaconRegionManager().getProximityUUIDs();
        proximityUuids.add("61687109-905F-4436-91F8-E602F514C96D");
        proximityUuids.addAll(proximityUuidsSeen.keySet());
        return proximityUuids;
    }


    /**
     * Devices without a Bluetooth adapter report false rather than failing.
     */
    public boolean isBluetoothEnabled() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        return bluetoothAdapter.isEnabled();
    }

    public void startMonitoringDefaultRegion() {
        startMonitoringRegion(getDefaultRegion());
    }

    public void stopMonitoringDefaultRegion() {
        stopMonitoringRegion(getDefaultRegion());
    }

    public void startRanging() {
        setRanging(true);
    }

    public void stopRanging() {
        setRanging(false);
    }

    /**
     * Returns a snapshot copy, so later cache changes do not show up in it.
     */
    public List<BCBeaconInternal> getCachedBeacons() {
        return new ArrayList<>(cachedBeacons.values());
    }

    public BCBeaconInternal getBeaconByCacheId(String cacheIdentifier) {
        if (StringUtils.isBlank(cacheIdentifier)) {
            return null;
        }
        return cachedBeacons.get(cacheIdentifier);
    }

    /**
     * Blank addresses return null; otherwise the address resolves through its index into
     * cachedBeacons. The iBeacon key lookup below follows the same pattern.
     */
    public BCBeaconInternal getBeaconByBluetoothAddress(String bluetoothAddress) {
        if (StringUtils.isBlank(bluetoothAddress)) {
            return null;
        }
        String cacheIdentifier = cacheIdByBluetoothAddress.get(bluetoothAddress);
        return (cacheIdentifier != null) ? cachedBeacons.get(cacheIdentifier) : null;
    }

    public BCBeaconInternal getBeaconByIBeaconKey(String iBeaconKey) {
        if (StringUtils.isBlank(iBeaconKey)) {
            return null;
        }
        String cacheIdentifier = cacheIdByIBeaconKey.get(iBeaconKey);
        return (cacheIdentifier != null) ? cachedBeacons.get(cacheIdentifier) : null;
    }


    /**
     * An Eddystone UID is looked up only when it has exactly 32 characters; any other length
     * returns null without touching the index.
     */
    public BCBeaconInternal getBeaconByEddystoneUid(String eddystoneUid) {
        if (StringUtils.isBlank(eddystoneUid) || eddystoneUid.length() != 32) {
            return null;
        }

        final String cacheIdentifier = cacheIdByEddystoneUid.get(eddystoneUid);
        return (cacheIdentifier != null) ? cachedBeacons.get(cacheIdentifier) : null;
    }


    /**
     * Resolves through findCacheIdentifier, so the result is the cached instance, which may be a
     * different object from the one passed in.
     */
    public BCBeaconInternal findCachedBeacon(BCBeaconInternal beacon) {
        if (beacon == null) {
            return null;
        }

        final String cacheIdentifier = findCacheIdentifier(beacon);
        return !StringUtils.isBlank(cacheIdentifier) ? cachedBeacons.get(cacheIdentifier) : null;
    }


    /**
     * Tries Bluetooth address, then iBeacon key, then Eddystone UID, then peripheral identifier,
     * and keeps the first non-blank hit. A beacon whose address is unknown but whose iBeacon key
     * is indexed resolves through the key; a beacon with no indexed identifier gives null.
     */
    public String findCacheIdentifier(BCBeaconInternal beacon) {
        if (beacon == null) {
            return null;
        }

        String cacheIdentifier = null;
        if (!StringUtils.isBlank(beacon.getBluetoothAddress()))
            cacheIdentifier = cacheIdByBluetoothAddress.get(beacon.getBluetoothAddress());
        if (StringUtils.isBlank(cacheIdentifier) && !StringUtils.isBlank(beacon.getIBeaconKey()))
            cacheIdentifier = cacheIdByIBeaconKey.get(beacon.getIBeaconKey());
        if (StringUtils.isBlank(cacheIdentifier) && (beacon.getEddystone() != null) && !StringUtils.isBlank(beacon.getEddystone().getUid()))
            cacheIdentifier = cacheIdByEddystoneUid.get(beacon.getEddystone().getUid());
        if (StringUtils.isBlank(cacheIdentifier) && !StringUtils.isBlank(beacon.getPeripheralIdentifier()))
            cacheIdentifier = cacheIdByPeripheralId.get(beacon.getPeripheralIdentifier());

        return cacheIdentifier;
    }


    /**
     * A null predicate keeps every cached beacon. The result is then narrowed by
     * CollectionFilters.filterBeaconsByRole with role id 2.
     */
    public List<BCBeaconInternal> filterBeacons(BCPredicate<BCBeaconInternal> predicate) {
        List<BCBeaconInternal> filteredBeacons = (predicate == null ? getCachedBeacons()
                : CollectionFilters.filter(getCachedBeacons(), predicate));
        return CollectionFilters.filterBeaconsByRole(filteredBeacons, 2);
    }


    /**
     * Deletes each cached beacon from storage when storage exists and removes it from the
     * in-memory indexes. It then clears all sync timestamps, stored ones included, and stops the
     * download manager's processing.
     */
    public void clearBeaconCache() {
        for (final BCBeaconInternal beacon : getCachedBeacons()) {
            if (getCacheStore() != null) {
                getCacheStore().deleteBeacon(beacon);
            }
            removeFromCache(beacon);
        }

        resetSyncState();

        ServiceLocator.getInstance().getDownloadOperationManager().stopProcessing();
    }
    /**
     * Clears the stored cache states too, so the next loadState finds no app, site or access
     * timestamps.
     */
    private void resetSyncState() {
        appSyncState = new BeaconTimestamps();
        siteTimestamps.clear();
        accessTimestamps.clear();
        if (getCacheStore() != null) {
            getCacheStore().clearCacheStates();
        }
    }

    /**
     * Handles one server answer. A non-200 answer may mark beacons UNAUTHORIZED and stops there. A
     * 200 answer merges its beacons into the cache, recomputes which cached beacons still count
     * for the app and for each site, updates and saves the app and site timestamps, and then sends
     * batch notifications. Results that arrive while discovery is off are ignored.
     */
    public void onSyncResult(BeaconStatusInfo beaconStatusInfo) {

        if (!isDiscovering()) {
            Logger.Printer.debug("BCBeaconManagerInternal", "beacon manager is not discovering beacons.1");
            return;
        }

        // These local lists shadow the cachedBeacons field; from here on that name means the
        // beacons to report in this call.
        final List<BCBeaconInternal> cachedBeacons = new ArrayList<>();
        final List<BCBeaconInternal> syncedBeacons = new ArrayList<>();


        Logger.Printer.debug("BCBeaconManagerInternal", "Sync result %d with access:%b %d beacons for SiteID:%s identifier:%s id_type:%s",
                beaconStatusInfo.getHttpStatusCode(), beaconStatusInfo.isAccessSummary(), beaconStatusInfo.getBeacons().size(),
                beaconStatusInfo.getSiteId(), beaconStatusInfo.getBeaconId(), beaconStatusInfo.getIdentifierType());


        // Any non-200 answer ends processing here. Only 400, 401, 403, 404 and codes of 500 or
        // more mark beacons; other codes, such as 304, leave everything unchanged.
        if (beaconStatusInfo.getHttpStatusCode() != 200) {
            if (beaconStatusInfo.getHttpStatusCode() == 400
                    || beaconStatusInfo.getHttpStatusCode() == 401
                    || beaconStatusInfo.getHttpStatusCode() == 403
                    || beaconStatusInfo.getHttpStatusCode() == 404
                    || beaconStatusInfo.getHttpStatusCode() >= 500) {

                // ACCESS denied
                List<BCBeaconInternal> possibleDuplicates = new ArrayList<>();

                // With an identifier type, only the one cached beacon matching the answer's beacon
                // id is marked. Without a type, every cached beacon in the answer's site is
                // marked. With neither, nothing is marked.
                if (beaconStatusInfo.getIdentifierType() != null) {
                    if (BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS == beaconStatusInfo.getIdentifierType()) {
                        final BCBeaconInternal beacon = getBeaconByBluetoothAddress(beaconStatusInfo.getBeaconId());
                        if (beacon != null) {
                            possibleDuplicates.add(beacon);
                        }
                    } else if (BCBeaconUpdates.BCBeaconIdentifierType.IBEACON_KEY == beaconStatusInfo.getIdentifierType()) {
                        final BCBeaconInternal beacon = getBeaconByIBeaconKey(beaconStatusInfo.getBeaconId());
                        if (beacon != null) {
                            possibleDuplicates.add(beacon);
                        }
                    } else if (BCBeaconUpdates.BCBeaconIdentifierType.EDDYSTONE_UID == beaconStatusInfo.getIdentifierType()) {
                        final BCBeaconInternal beacon = getBeaconByEddystoneUid(beaconStatusInfo.getBeaconId());
                        if (beacon != null) {
                            possibleDuplicates.add(beacon);
                        }
                    }
                } else if (!StringUtils.isBlank(beaconStatusInfo.getSiteId())) {
                    possibleDuplicates.addAll(CollectionFilters.filterBeaconsBySiteId(getCachedBeacons(), beaconStatusInfo.getSiteId()));
                }

                // setBeaconSyncStatus stamps syncedAt with the current time for UNAUTHORIZED. That
                // keeps checkBeaconSync from retrying these beacons for the next 10800000 ms
                // (three hours).
                for (final BCBeaconInternal beacon : possibleDuplicates) {
                    setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                }
            }
            return;
        }

        // record the request
        if (beaconStatusInfo.isNearbyRequest()) {
            // Asks the BLE scanner for state 1 when the setting allows it. The flag is then
            // cleared so the same info object does not trigger this twice.
            notifyServiceOfSync();

            beaconStatusInfo.setNearbyRequest(false);
        }

        // isFromSync true lets an existing cached beacon take the answer's API properties. CACHED
        // goes to the cached list, CACHED_AND_SYNCED to both lists, SYNCED reports the existing
        // cached instance rather than the incoming copy, and SKIPPED goes nowhere.
        // cacheBeaconInternal already notifies listeners per beacon, so they also hear about each
        // of these individually.
        for (BCBeaconInternal beacon : beaconStatusInfo.getBeacons()) {
            BCCachingStatus cachingStatus = cacheBeaconInternal(beacon, true);
            if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED) {
                cachedBeacons.add(beacon);
            } else if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                cachedBeacons.add(beacon);
                syncedBeacons.add(beacon);
            } else if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED) {
                final BCBeaconInternal cachedBeacon = findCachedBeacon(beacon);
                if (cachedBeacon != null) {
                    syncedBeacons.add(cachedBeacon);
                }
            }
        }

        // When the answer names a site, that site gets an entry even if no beacon qualifies, so
        // its timestamps are still written, with version 0.
        HashMap<String, List<BCBeaconInternal>> groupedSyncedBeacons = new HashMap<>();
        boolean hasSiteId = !StringUtils.isBlank(beaconStatusInfo.getSiteId());
        if (hasSiteId) {
            groupedSyncedBeacons.put(beaconStatusInfo.getSiteId(), new ArrayList<BCBeaconInternal>());
        }


        int totalAppVersion = 0;
        // access sync
        if (beaconStatusInfo.getModifiedAfter() == null && (beaconStatusInfo.isIncludingLatestForApp() || hasSiteId)) {
            // This pass walks the whole cache, not only this answer's beacons, and runs only for
            // full answers (no modifiedAfter) that cover the app or a site. Beacons without
            // network access or ownership are neither counted nor marked.
            for (final BCBeaconInternal beaconInternal : getCachedBeacons()) {
                final BCNetworkAccess networkAccess = beaconInternal.getNetworkAccess();
                if (networkAccess == null) {
                    continue;
                }
                final BCNetworkAccessOwnerShip ownership = networkAccess.getOwnerShip();
                if (ownership == null) {
                    continue;
                }

                final int ownershipId = ownership.getId();
                // In a site answer, beacons of other sites are skipped untouched.
                boolean filterBySiteId = hasSiteId && beaconStatusInfo.getSiteId() != null && !beaconStatusInfo.getSiteId().equals(beaconInternal.getSiteID());

                // In an app answer, beacons with ownership id 3 are skipped and not counted toward
                // the app version.
                if (filterBySiteId || (beaconStatusInfo.isIncludingLatestForApp() && ownershipId == 3)) {
                    continue;
                }

                // A beacon with no syncedAt, or one synced more than 10800000 ms (three hours)
                // ago, is not counted; a syncedAt four hours old gives 14400000, which is over the
                // limit. Beacons just given SYNCED or ACCESS_SYNCED above got syncedAt set to now,
                // so they pass.
                if (beaconInternal == null || beaconInternal.getSyncedAt() == null || System.currentTimeMillis() - beaconInternal.getSyncedAt().getTime() > 10800000L) {

                    // Beacons with no status, or already UNAUTHORIZED, are not re-marked, so their
                    // syncedAt is not refreshed.
                    if (beaconInternal.getSyncStatus() != null && beaconInternal.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                        setBeaconSyncStatus(beaconInternal, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                    }

                    continue;
                }


                // Counts every qualifying beacon, including those without a site id; the count
                // becomes the app version below.
                totalAppVersion++;


                // Beacons with a site id are grouped for the per-site timestamps; beacons without
                // one count toward the app only.
                if (beaconInternal.getSiteID() != null) {
                    List<BCBeaconInternal> beacons = groupedSyncedBeacons.get(beaconInternal.getSiteID());
                    if (beacons == null) {
                        beacons = new ArrayList<>();
                        groupedSyncedBeacons.put(beaconInternal.getSiteID(), beacons);
                    }
                    beacons.add(beaconInternal);
                }
            }
        }

        // Tracks whether the app state changed enough to be saved.
        boolean shouldUpdate = false;

        Date now = new Date();

        // App timestamps change only for answers that include the latest data for the whole app.
        if (beaconStatusInfo.isIncludingLatestForApp()) {
            // The version is written only when positive, so an answer with no qualifying beacons
            // keeps the previous version.
            if (totalAppVersion > 0) {
                appSyncState.setVersion(totalAppVersion);
                shouldUpdate = true;
            }

            // Access summaries only stamp syncedAt. Data answers always stamp checkedAt, but
            // checkedAt alone does not mark the state for saving.
            if (beaconStatusInfo.isAccessSummary()) {
                appSyncState.setSyncedAt(now);
                shouldUpdate = true;
            } else {

                // hasAppSyncTime depends on the checkedAt set here, and needsAppSync and
                // needsScheduledSync depend on hasAppSyncTime.
                appSyncState.setCheckedAt(now);
                Date latestModifiedAt = latestModifiedAt(beaconStatusInfo.getBeacons());
                if (latestModifiedAt != null) {
                    appSyncState.setConfirmedAt(latestModifiedAt); // record version
                    shouldUpdate = true;
                }

                // A full answer, without modifiedAfter, stamps fetchedAt and syncedAt. An
                // incremental answer relies on the newest modifiedAt among its beacons as
                // confirmedAt, which syncAppIfNeeded later passes to cacheAllBeaconsSince.
                if (beaconStatusInfo.getModifiedAfter() == null) {
                    appSyncState.setFetchedAt(now); // Access fetch

                    appSyncState.setSyncedAt(now);
                    shouldUpdate = true;
                } else if (latestModifiedAt != null) {
                    appSyncState.setConfirmedAt(latestModifiedAt);

                    shouldUpdate = true;
                }
            }


            // Saves only the app entry, under the current app token, as cache-state type 0.
            if (shouldUpdate && getCacheStore() != null) {
                final Map<String, BeaconTimestamps> cacheStates = new HashMap<>();
                cacheStates.put(ServiceLocator.getInstance().getAppSettings().getAppToken(), appSyncState);
                if (getCacheStore() != null) {
                    getCacheStore().saveCacheStates(cacheStates, 0);
                }
            }
        }


        // Reused for the site states.
        shouldUpdate = false;
        for (final String siteId : groupedSyncedBeacons.keySet()) {
            List<BCBeaconInternal> syncedBeaconList = groupedSyncedBeacons.get(siteId);

            // Site states are created on demand, so every site named by the answer or found in the
            // grouping ends up in siteTimestamps.
            final BeaconTimestamps state = getOrCreateSiteState(siteId);
            // The version is the number of qualifying beacons grouped for the site; a site with
            // five fresh beacons gets version 5.
            state.setVersion(syncedBeaconList.size());

            // Same split as for the app: access summaries stamp syncedAt, while data answers stamp
            // checkedAt and set confirmedAt from the newest modifiedAt among the site's grouped
            // beacons.
            if (beaconStatusInfo.isAccessSummary()) {
                state.setSyncedAt(now);
            } else {
                state.setCheckedAt(now);

                Date latestModifiedAt = latestModifiedAt(syncedBeaconList);
                Logger.Printer.debug("BCBeaconManagerInternal", "site: %s, latest modified at:%s",
                        siteId, (latestModifiedAt == null ? "null" : latestModifiedAt.toString()));

                if (latestModifiedAt != null) {
                    state.setConfirmedAt(latestModifiedAt);
                }

                // A full answer stamps fetchedAt and syncedAt, which isSiteFetchStale,
                // needsSiteFullSync and needsSiteSync read.
                if (beaconStatusInfo.getModifiedAfter() == null) {
                    state.setFetchedAt(now);
                    state.setSyncedAt(now);
                } else {
                    state.setConfirmedAt(latestModifiedAt);
                }
            }

            shouldUpdate = true;
        }


        // The whole site map is written as type 1, including sites this answer did not touch.
        if (shouldUpdate && getCacheStore() != null) {
            getCacheStore().saveCacheStates(siteTimestamps, 1);
        }

        // Batch notifications go to every listener even when both lists are empty.
        for (final BeaconListenerAdapter listener : listeners.values()) {
            listener.onBeaconsCached(cachedBeacons);
            listener.onBeaconsSynced(syncedBeacons);
        }

    }

    /**
     * Does nothing unless the setting is on and a BLE scanner exists.
     */
    private void notifyServiceOfSync() {
        if (!ServiceLocator.getInstance().getAppSettings().isUpdateAppStateWhenSyncResultReturns()) {
            return;
        }
        if (ValteNorSDKService.getBLEScanner() == null) {
            return;
        }

        ValteNorSDKService.getBLEScanner().requestState(1);

    }


    /**
     * A stored beacon counts as restored only if it has a non-blank beacon ID. RESTORED does not
     * stamp syncedAt, so the beacon keeps its stored syncedAt. Callers must have checked that
     * storage exists. The two helpers below follow the same rule for Bluetooth address and
     * Eddystone UID.
     */
    private BCBeaconInternal restoreByBeaconId(String iBeaconKey) {
        final BCBeaconInternal beacon = getCacheStore().getBeaconByIBeaconKey(iBeaconKey);
        if (beacon != null && !StringUtils.isBlank(beacon.getBeaconID())) {
            setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            return beacon;
        }
        return null;
    }


    private BCBeaconInternal restoreByBluetoothAddress(String bluetoothAddress) {
        final BCBeaconInternal beacon = getCacheStore().getBeaconByBluetoothAddress(bluetoothAddress);
        if (beacon != null && !StringUtils.isBlank(beacon.getBeaconID())) {
            setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            return beacon;
        }

        return null;
    }

    private BCBeaconInternal restoreByEddystoneUid(String eddystoneUid) {
        final BCBeaconInternal beacon = getCacheStore().getBeaconByEddystoneUID(eddystoneUid);
        if (beacon != null && !StringUtils.isBlank(beacon.getBeaconID())) {
            setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            return beacon;
        }

        return null;
    }


    /**
     * Returns null for an empty list or when no beacon has a modifiedAt. A beacon replaces the
     * held value when none is held yet or when its modifiedAt is later. For modifiedAt values
     * [null, 5, 3], the first leaves null, 5 replaces it and 3 does not, giving 5; [3, null, 5]
     * also gives 5.
     */
    private Date latestModifiedAt(List<BCBeaconInternal> beaconList) {
        Date latestModifiedAt = null;
        if ((beaconList == null) || beaconList.size() <= 0) {
            return null;
        }

        for (final BCBeaconInternal beacon : beaconList) {
            if (latestModifiedAt == null || (latestModifiedAt != null
                    && (beacon.getModifiedAt() != null && beacon.getModifiedAt().getTime() > latestModifiedAt.getTime()))) {
                latestModifiedAt = beacon.getModifiedAt();
            }
        }
        return latestModifiedAt;
    }


    /**
     * App-level sync takes precedence: a site sync is tried only when syncAppIfNeeded starts no
     * request. Neither call forces an access sync.
     */
    public void refreshSite(String siteId) {
        if (StringUtils.isBlank(siteId)) {
            return;
        }

        if (!syncAppIfNeeded(false)) {
            syncSiteIfNeeded(siteId, false);
        }
    }


    /**
     * Removes the site's beacons from the in-memory cache only. Stored copies remain and can be
     * restored on a later sighting.
     */
    public void evictBeaconsBySite(String siteId) {
        if (StringUtils.isBlank(siteId)) {
            return;
        }

        List<BCBeaconInternal> filteredBeacons = CollectionFilters.filterBeaconsBySiteId(getCachedBeacons(), siteId);
        removeBeacons(filteredBeacons);
    }


    /**
     * Blank scan ids are ignored. The same scan id is passed to addBeaconRssi when beacons are
     * seen during that scan.
     */
    public void didStartScanning(String scanId, long timestamp) {
        if (!StringUtils.isBlank(scanId)) {
            ranger.didStartScanning(scanId, timestamp);
        }
    }


    public void didStopScanning(String scanId, long timestamp) {
        if (!StringUtils.isBlank(scanId)) {
            ranger.didStopScanning(scanId, timestamp);
        }
    }


    /**
     * Keeps per-peripheral, per-ad-type counters and copies them into adData, so setAdData stores
     * them with the beacon. The whole update is synchronized on adDataByType so that two sightings
     * cannot read the same count. Ad data without a type is left unchanged.
     */
    private void recordDiscoveryCount(Map<String, String> adData, String peripheralIdentifier) {
        synchronized (adDataByType) {
            final String adType = adData.get("BC_AD_DATA_TYPE_KEY");
            if (StringUtils.isBlank(adType)) {
                return;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> adDataType = (Map<String, Object>) adDataByType.get(peripheralIdentifier);
            if (adDataType == null) {
                adDataType = new HashMap<>();
                adDataByType.put(peripheralIdentifier, adDataType);
            }

            @SuppressWarnings("unchecked")
            Map<String, String> adDataIndex = (Map<String, String>) adDataType.get(adType);

            // Starts at 1 for a new entry, and a stored count that fails to parse also restarts at
            // 1.
            int count = 1;
            final String nowDateString = String.valueOf(System.currentTimeMillis());


            // A third sighting finds the stored "2" and writes "3". The first-discovered time is
            // written only when the entry is created, so it never moves later.
            if (adDataIndex != null) {
                final String adCount = adDataIndex.get("BC_AD_DATA_DISCOVERED_COUNT_KEY");
                try {
                    count = Integer.parseInt(adCount) + 1;
                } catch (NumberFormatException e) {
                    Logger.Printer.debug("BCBeaconManagerInternal", "1: %s", e);
                }
            } else {
                adDataIndex = new HashMap<>();
                adDataType.put(adType, adDataIndex);

                adDataIndex.put("BC_AD_DATA_FIRST_DISCOVERED_AT_KEY", nowDateString);
            }

            // The timestamp is refreshed on every sighting and stored as milliseconds in a string.
            adDataIndex.put("BC_AD_DATA_DISCOVERED_COUNT_KEY", String.valueOf(count));
            adDataIndex.put("BC_AD_DATA_TIMESTAMP_NAME_KEY", nowDateString);

            // put latest value in user info
            adData.putAll(adDataIndex);
        }
    }


    /**
     * Handles one advertisement. It records the proximity UUID and the discovery counters, then
     * finds the beacon in the cache by its identifiers, or else restores it from storage or
     * creates it. It updates the beacon's data and ends with checkBeaconSync. Events are dropped
     * while discovery is off.
     */
    public void onBeaconDiscovered(final String peripheralIdentifier, Map<String, String> adData,
                                   int rssi, String scanId) {
        if (!isDiscovering()) {
            Logger.Printer.debug("BCBeaconManagerInternal", "beacon manager is not discovering beacons.2");
            return;
        }

        // The check and the put run under a lock on the map, so each UUID is recorded once as
        // true.
        String proximityUUIDString = adData.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");
        synchronized (proximityUuidsSeen) {
            if (!StringUtils.isBlank(proximityUUIDString) && (proximityUuidsSeen.get(proximityUUIDString) == null || !proximityUuidsSeen.get(proximityUUIDString))) {
                proximityUuidsSeen.put(proximityUUIDString, true);
            }
        }

        // Runs before the identifiers are read, so the counter keys are already in adData when
        // setAdData stores it.
        recordDiscoveryCount(adData, peripheralIdentifier);

        final String adType = adData.get("BC_AD_DATA_TYPE_KEY");
        proximityUUIDString = adData.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");

        // Major and minor stay null when missing or not numeric, because Integer.parseInt throws
        // NumberFormatException for null as well as for bad text.
        Integer major = null;
        try {
            major = Integer.parseInt(adData.get("BC_AD_DATA_MAJOR_KEY"));
        } catch (NumberFormatException e) {
            // Intentional Fall Through.
        }

        Integer minor = null;
        try {
            minor = Integer.parseInt(adData.get("BC_AD_DATA_MINOR_KEY"));
        } catch (NumberFormatException e) {
            // Intentional Fall Through.
        }

        final String bluetoothAddress = adData.get("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY");
        final String eddystoneUid = adData.get("BC_AD_DATA_EDDYSTONE_UID_STRING_KEY");
        final String eddystoneUrl = adData.get("BC_AD_DATA_EDDYSTONE_URL_STRING_KEY");
        final String iBeaconKey = BeaconAdTypeResolver.createBeaconKey(proximityUUIDString, major, minor);

        Date now = new Date();

        // Lookup order matches findCacheIdentifier: Bluetooth address, then iBeacon key, then
        // Eddystone UID.
        BCBeaconInternal beaconInternal = null;
        if (!StringUtils.isBlank(bluetoothAddress)) {
            beaconInternal = getBeaconByBluetoothAddress(bluetoothAddress);
        }

        if (beaconInternal == null && !StringUtils.isBlank(iBeaconKey)) {
            beaconInternal = getBeaconByIBeaconKey(iBeaconKey);
        }
        if (beaconInternal == null && !StringUtils.isBlank(eddystoneUid)) {
            beaconInternal = getBeaconByEddystoneUid(eddystoneUid);
        }
        // fall back to the peripheral identifier
        if ((beaconInternal == null) && !StringUtils.isBlank(peripheralIdentifier)) {
            // When only the peripheral identifier matches, at most one value is copied onto the
            // cached beacon per sighting: a missing address, else a missing iBeacon key, else a
            // missing Eddystone UID, else the Eddystone URL. The address and iBeacon key are also
            // added to their indexes here; the Eddystone values are set on the object only.
            String cacheId = cacheIdByPeripheralId.get(peripheralIdentifier);
            if (!StringUtils.isBlank(cacheId)) {
                beaconInternal = getBeaconByCacheId(cacheId);
                if (beaconInternal != null) {
                    if (!StringUtils.isBlank(bluetoothAddress) && StringUtils.isBlank(beaconInternal.getBluetoothAddress())) {
                        beaconInternal.setBluetoothAddress(bluetoothAddress);
                        cacheIdByBluetoothAddress.put(bluetoothAddress, cacheId);
                    } else if (!StringUtils.isBlank(iBeaconKey) && StringUtils.isBlank(beaconInternal.getIBeaconKey())) {
                        beaconInternal.setProximityUUIDString(proximityUUIDString);
                        beaconInternal.setMajor(major);
                        beaconInternal.setMinor(minor);
                        cacheIdByIBeaconKey.put(iBeaconKey, cacheId);
                    } else if (!StringUtils.isBlank(eddystoneUid)
                            && beaconInternal.getEddystone() != null
                            && StringUtils.isBlank(beaconInternal.getEddystone().getUid())) {

                        beaconInternal.getEddystone().setUid(eddystoneUid);

                    } else if (!StringUtils.isBlank(eddystoneUrl)
                            && beaconInternal.getEddystone() != null) {

                        beaconInternal.getEddystone().setURL(eddystoneUrl);
                    }
                }
            }
        }

        if (beaconInternal != null) {
            // When the beacon refuses rediscovery, the event is dropped before any field, index or
            // sync check changes.
            if (!beaconInternal.canRediscover()) {
                Logger.Printer.debug("BCBeaconManagerInternal", "wait for 6 seconds before rediscover the beacon");
                return;
            }

            // Uptime is read only from telemetry frames.
            if ("BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY".equals(adType)) {
                beaconInternal.setUptime(adData.get("BC_AD_DATA_UPTIME_KEY"));
            }

            beaconInternal.setLastDiscoveredAt(now);

            // The comparison ignores case. On a new peripheral identifier, the sequence number is
            // cleared from the stored ad data and the peripheral index entry moves from the old
            // identifier to the new one.
            if (!peripheralIdentifier.equalsIgnoreCase(beaconInternal.getPeripheralIdentifier())) {
                beaconInternal.removeSequenceNumberFromAdData();
                if (!StringUtils.isBlank(beaconInternal.getPeripheralIdentifier())) {
                    cacheIdByPeripheralId.remove(beaconInternal.getPeripheralIdentifier());
                }

                if (!StringUtils.isBlank(peripheralIdentifier)) {
                    beaconInternal.setPeripheralIdentifier(peripheralIdentifier);
                    cacheIdByPeripheralId.put(peripheralIdentifier, beaconInternal.getCacheIdentifier());
                }
            }

            // Runs after the peripheral update, so the ad data is stored against the current
            // peripheral.
            beaconInternal.setAdData(adData, adType);

            // First-discovered listeners fire once per cached beacon; later sightings find the
            // timestamp set and skip them.
            if (beaconInternal.getFirstDiscoveredAt() == null) {
                if (!StringUtils.isBlank(beaconInternal.getBluetoothAddress())) {
                    Logger.Printer.debug("BCBeaconManagerInternal", "First discovered cached beacon with btAddress %s and RSSI %d",
                            beaconInternal.getBluetoothAddress(), rssi);
                }
                if (!StringUtils.isBlank(beaconInternal.getIBeaconKey())) {
                    Logger.Printer.debug("BCBeaconManagerInternal", "First discovered cached beacon with iBeaconKey %s and RSSI %d",
                            beaconInternal.getIBeaconKey(), rssi);
                }

                beaconInternal.setFirstDiscoveredAt(now);

                for (final BeaconListenerAdapter listener : listeners.values()) {
                    listener.onBeaconFirstDiscovered(beaconInternal);
                }
            }

            // Only SYNCED, ACCESS_SYNCED and RESTORED beacons feed RSSI to the ranger for this
            // scan, so unsynced or unauthorized beacons are never ranged.
            if (beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED
                    || beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED
                    || beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                ranger.addBeaconRssi(scanId, beaconInternal.getCacheIdentifier(), rssi);
            }

        } else {

            // An unknown beacon with no identifier besides the peripheral one is ignored entirely,
            // with no caching and no sync check.
            if (!StringUtils.isBlank(iBeaconKey)
                    || !StringUtils.isBlank(bluetoothAddress)
                    || !StringUtils.isBlank(eddystoneUid)
                    || !StringUtils.isBlank(eddystoneUrl)) {
                // Restoring tries iBeacon key, then Bluetooth address, then Eddystone UID, an
                // order that differs from the cache lookup above.
                if (getCacheStore() != null) {
                    // restore from local storage
                    if (!StringUtils.isBlank(iBeaconKey)) {
                        beaconInternal = restoreByBeaconId(iBeaconKey);
                    }
                    if (beaconInternal == null && !StringUtils.isBlank(bluetoothAddress)) {
                        beaconInternal = restoreByBluetoothAddress(bluetoothAddress);
                    }
                    if (beaconInternal == null && !StringUtils.isBlank(eddystoneUid)) {
                        beaconInternal = restoreByEddystoneUid(eddystoneUid);
                    }
                }

                if (beaconInternal == null) {
                    // A new beacon starts without a sync status and always gets an Eddystone
                    // object, even for a plain iBeacon.
                    beaconInternal = new BCBeaconInternal();
                    beaconInternal.setProximityUUIDString(proximityUUIDString);
                    beaconInternal.setMajor(major);
                    beaconInternal.setMinor(minor);
                    beaconInternal.setBluetoothAddress(bluetoothAddress);

                    //update eddystone data
                    beaconInternal.setEddystone(new BCEddystone());
                    if (!StringUtils.isBlank(eddystoneUid)) {
                        beaconInternal.getEddystone().setUid(eddystoneUid);
                    }
                    if (!StringUtils.isBlank(eddystoneUrl)) {
                        beaconInternal.getEddystone().setURL(eddystoneUrl);
                    }
                }

                beaconInternal.setLastDiscoveredAt(now);

                // The peripheral identifier is set even when blank; it is indexed only further
                // down.
                beaconInternal.setPeripheralIdentifier(peripheralIdentifier);
                beaconInternal.setAdData(adData, adType);

                if (beaconInternal.getFirstDiscoveredAt() == null) {
                    beaconInternal.setFirstDiscoveredAt(now);
                }

                // Out-of-region beacons are dropped before caching and before any sync check.
                // isInMonitoredRegion lets through beacons that are neither iBeacon nor Eddystone
                // UID.
                if (!isInMonitoredRegion(beaconInternal)) {
                    return;
                }
                // Listeners are told after caching, so a cache identifier is normally in place
                // when they see the beacon.
                cacheBeacon(beaconInternal);

                for (BeaconListenerAdapter listener : listeners.values()) {
                    listener.onBeaconFirstDiscovered(beaconInternal);
                }

                // The peripheral index needs both values; otherwise the beacon's ad data is logged
                // as JSON.
                if (!StringUtils.isBlank(peripheralIdentifier) && !StringUtils.isBlank(beaconInternal.getCacheIdentifier())) {
                    cacheIdByPeripheralId.put(peripheralIdentifier, beaconInternal.getCacheIdentifier());
                } else {
                    Logger.Printer.debug("BCBeaconManagerInternal", "peripheralIdentifier %s, getCacheIdentifier %s, %s", peripheralIdentifier, beaconInternal.getCacheIdentifier(), GsonProvider.getGson().toJson(beaconInternal.getAdData()));
                }

                // a restored beacon comes from local storage
                if (beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                    ranger.addBeaconRssi(scanId, beaconInternal.getCacheIdentifier(), rssi);
                }
            }
        }

        // Every beacon that got this far, cached or newly created, goes through the sync cascade.
        if (beaconInternal != null) {
            checkBeaconSync(beaconInternal);
        }
    }


    /**
     * iBeacons are matched with beaconMatcher and Eddystone-UID beacons with eddystoneMatcher,
     * against every monitored region; a beacon that is both uses the iBeacon matcher. Any other
     * kind returns true without checking, while an empty region map rejects iBeacons and
     * Eddystone-UID beacons.
     */
    private boolean isInMonitoredRegion(BCBeaconInternal beaconInternal) {
        if (beaconInternal == null) {
            return false;
        }
        if (monitoredRegions == null) {
            Logger.Printer.debug("BCBeaconManagerInternal", "mMonitoredRegions is null");
            return false;
        }
        boolean isIn = false;

        BeaconAdTypeResolver.BeaconMatcher regionMatcher;
        if (beaconInternal.isAppleIBeacon()) {
            regionMatcher = BeaconAdTypeResolver.beaconMatcher;
        } else if (beaconInternal.isEddystoneUID()) {
            regionMatcher = BeaconAdTypeResolver.eddystoneMatcher;
        } else {
            return true;
        }
        for (BCBeaconRegion region : monitoredRegions.values()) {
            if (regionMatcher.matches(beaconInternal, region)) {
                Logger.Printer.debug("BCBeaconManagerInternal", "beacon %s IS IN beacon region %s", beaconInternal.getIBeaconKey(), region.getIdentifier());
                isIn = true;
                break;
            }
        }

        if (!isIn) Logger.Printer.debug("BCBeaconManagerInternal", "beacon %s IS NOT IN monitored beacon regions", beaconInternal.getIBeaconKey());

        return isIn;
    }


    /**
     * Unlike startDiscoveringBeacons, this starts the ranger without checking Bluetooth or
     * touching the discovering flag.
     */
    public void startScanning() {
        ranger.start();
    }


    public void stopScanning() {
        ranger.stop();
    }

    private BeaconCommandManager commandQueue;


    /**
     * The queue controls are no-ops when the queue was not created on older API levels.
     */
    public void resumeCommandQueue() {
        if (commandQueue != null) {
            commandQueue.start();
        }
    }


    public void pauseCommandQueue() {
        if (commandQueue != null) {
            commandQueue.stop();
        }
    }


    public void drainCommandQueue() {
        if (commandQueue == null) {
            return;
        }
        commandQueue.cancel();
    }

    /**
     * The beacon must be a BCBeaconInternal or the cast throws ClassCastException. The object is
     * used as passed, without a cache lookup.
     */
    public void applySettings(BCBeacon beacon, BCBeaconCommandCallback callback) {
        applySettingsInternal((BCBeaconInternal) beacon, callback);
    }

    /**
     * Delegates with no site id; the command is then built from the cached instance that
     * findCachedBeacon returns.
     */
    public void updateFirmware(BCBeacon beacon, BCBeaconCommandCallback callback) {
        updateFirmwareForSite(beacon, null, callback);
    }


    /**
     * Picks the command from the feature bit mask in priority order, legacy first and then
     * unencrypted, so a mask with both bits gets the legacy command. An uncached beacon fails with
     * code -1. A null mask, or one with neither of those two bits, fails with code 503 and the
     * serial number.
     */
    public void updateFirmwareForSite(BCBeacon beacon, String siteId, BCBeaconCommandCallback callback) {
        StringUtils.isBlank(siteId);

        final BCBeaconInternal beaconInternal = findCachedBeacon((BCBeaconInternal) beacon);
        if (beaconInternal == null) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1, "beacon is null."));
            }
            return;
        }

        BCBeaconCommand command = null;

        if (beaconInternal.getFeatureBitMask() != null && (beaconInternal.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.FIRMWARE_UPDATE_BLE_LEGACY.getValue()) != 0) {
            command = new BCBeaconFirmwareLegacyUpdateCommand(beaconInternal, beaconInternal.getPeripheralIdentifier());
        } else if (beaconInternal.getFeatureBitMask() != null && (beaconInternal.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.FIRMWARE_UPDATE_BLE_UNENCRYPTED.getValue()) != 0) {
            command = new BCBeaconFirmwareUnencryptedUpdateCommand(beaconInternal, beaconInternal.getPeripheralIdentifier());
        } else if (beaconInternal.getFeatureBitMask() != null && (beaconInternal.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.FIRMWARE_UPDATE_BLE_AES128CMAC.getValue()) != 0) {
            // no firmware update command for AES-128 CMAC beacons
        }

        if (command == null) {
            final BCError error = new BCError(503, "Firmware update not supported. " + beaconInternal.getSerialNumber());
            if (callback != null) {
                callback.onDidComplete(error);
            }
            return;
        }

        command.setCallback(callback);
        commandQueue.enqueue(command);
    }

    /**
     * Builds a settings command from the feature mask, legacy before AES-128 CMAC, and queues it.
     * Any other mask, null included, fails through the callback with code -1. When the queue does
     * not exist, the call returns without invoking the callback.
     */
    public void applySettingsInternal(BCBeaconInternal beaconInternal, BCBeaconCommandCallback callback) {
        if (commandQueue == null) {
            return;
        }

        if (beaconInternal == null) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1, "beacon is null."));
            }
            return;
        }

        BCBeaconCommand command;
        if (beaconInternal.getFeatureBitMask() != null && (beaconInternal.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.SETTINGS_UPDATE_BLE_LEGACY.getValue()) != 0) {
            command = new BeaconSettingsUpdateLegacyCommand(beaconInternal, beaconInternal.getPeripheralIdentifier());
        } else if (beaconInternal.getFeatureBitMask() != null && (beaconInternal.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.SETTINGS_UPDATE_BLE_AES128CMAC.getValue()) != 0) {
            command = new BeaconSettingsUpdateCommand(beaconInternal, beaconInternal.getPeripheralIdentifier());
        } else {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1, "feature flag (" + beaconInternal.getFeatureBitMask() + ") is not allowed."));
            }
            return;
        }

        command.setCallback(callback);
        commandQueue.enqueue(command);
    }

    /**
     * Passes -1 retries, which the clamp below turns into 5, and sets enabled to false.
     */
    public void writeAdvertisingData(BCBeaconInternal beaconInternal, List<ByteBuffer> requestParts, BCBeaconCommandCallback callback) {
        writeAdvertisingDataWithOptions(beaconInternal, requestParts, -1, false, callback);
    }


    public void writeAdvertisingDataWithOptions(BCBeaconInternal beaconInternal, List<ByteBuffer> requestParts, int maxRetries, boolean enabled, BCBeaconCommandCallback callback) {
        if (commandQueue == null) {
            return;
        }

        if (beaconInternal == null) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1, "beacon is null"));
            }
            return;
        }

        final RequestDataCommand command = new RequestDataCommand(beaconInternal, beaconInternal.getPeripheralIdentifier());
        command.setCallback(callback);
        command.setRequestParts(requestParts);

        // Values outside 0 to 5 become 5, so -1 and 8 both give 5, while 0 to 5 pass unchanged.
        if (maxRetries < 0 || maxRetries > 5) {
            maxRetries = 5;
        }

        command.setMaxRetries(maxRetries);
        command.setEnabled(enabled);
        commandQueue.enqueue(command);
    }


    /**
     * checkedAt comes from app data answers in onSyncResult or from storage; without it, no app
     * sync is scheduled.
     */
    private boolean hasAppSyncTime() {
        return (appSyncState.getCheckedAt() != null);
    }


    /**
     * True only after at least one app check, and then only when the app has never synced or its
     * sync is expired against 10800000.
     */
    public boolean needsAppSync() {

        return (hasAppSyncTime()
                && (appSyncState.getSyncedAt() == null
                || appSyncState.isSyncExpired(10800000L)));
    }


    /**
     * Requires the cache-all-beacons setting and an expired fetch time.
     */
    public boolean needsAccessSync() {
        return (isCacheFeatureEnabled() && appSyncState.isFetchExpired(10800000L));
    }


    /**
     * Adds the settings' refresh interval, applied to checkedAt, to the access-sync condition.
     * syncAppIfNeeded and refreshAppCache then fetch the changes since confirmedAt.
     */
    public boolean needsCacheRefresh() {
        final long refreshInterval = ServiceLocator.getInstance().getAppSettings().getCacheRefreshTimeInterval();
        return (this.needsAccessSync()
                && appSyncState.isCheckExpired(refreshInterval));
    }


    /**
     * True when the site has no state, has any fetchedAt value, or its sync is expired against
     * 30000.
     */
    public boolean isSiteAccessStale(String siteId) {
        final BeaconTimestamps siteState = siteTimestamps.get(siteId);
        return siteState == null || siteState.getFetchedAt() != null || siteState.isSyncExpired(30000L);
    }


    /**
     * True when the site has no state or its fetch is expired against 10800000.
     */
    public boolean isSiteFetchStale(String siteId) {
        final BeaconTimestamps siteState = siteTimestamps.get(siteId);
        return siteState == null || siteState.isFetchExpired(10800000L);
    }


    /**
     * True when the site has no state or its check is expired against 30000.
     */
    public boolean isSiteCheckStale(String siteId) {
        final BeaconTimestamps siteState = siteTimestamps.get(siteId);
        return siteState == null || siteState.isCheckExpired(30000L);
    }


    /**
     * Blank ids give null, which checkBeaconSync treats as no throttle and nothing to stamp. New
     * entries exist only in memory; nothing here saves them.
     */
    private BeaconTimestamps getOrCreateAccessState(String beaconId) {
        if (StringUtils.isBlank(beaconId)) {
            return null;
        }
        BeaconTimestamps state = accessTimestamps.get(beaconId);
        if (state == null) {
            state = new BeaconTimestamps();
            accessTimestamps.put(beaconId, state);
        }
        return state;
    }


    /**
     * Blank site ids give null. New entries are saved with the rest of siteTimestamps at the end
     * of onSyncResult.
     */
    private BeaconTimestamps getOrCreateSiteState(String siteId) {
        if (StringUtils.isBlank(siteId)) {
            return null;
        }
        BeaconTimestamps state = siteTimestamps.get(siteId);
        if (state == null) {
            state = new BeaconTimestamps();
            siteTimestamps.put(siteId, state);
        }
        return state;
    }


    /**
     * Every app-level check passes through this setting; with it off, syncAppIfNeeded never starts
     * a request.
     */
    private boolean isCacheFeatureEnabled() {
        return ServiceLocator.getInstance().getAppSettings().isCacheAllBeaconsForApp();
    }


    /**
     * Both conditions must hold: needsAppSync against 10800000, and a sync expired against the
     * longer 259200000.
     */
    private boolean needsScheduledSync() {
        return needsAppSync() && appSyncState.isSyncExpired(259200000L);
    }


    /**
     * Both conditions must hold: needsAccessSync, and a fetch expired against 604800000.
     */
    public boolean needsFullSync() {
        return needsAccessSync() && appSyncState.isFetchExpired(604800000L);
    }


    private boolean needsCacheRefreshNow() {
        return needsCacheRefresh();
    }


    /**
     * A site with no state always needs a sync; otherwise its access must be stale and its sync
     * expired against 259200000.
     */
    private boolean needsSiteSync(String siteId) {
        final BeaconTimestamps siteState = siteTimestamps.get(siteId);
        if (siteState == null) {
            return true;
        }
        return isSiteAccessStale(siteId) && siteState.isSyncExpired(259200000L);
    }


    /**
     * A site with no state always needs a full sync; otherwise it needs both a stale fetch and a
     * fetch expired against 604800000.
     */
    private boolean needsSiteFullSync(String siteId) {
        final BeaconTimestamps siteState = siteTimestamps.get(siteId);
        if (siteState == null) {
            return true;
        }
        return isSiteFetchStale(siteId) && siteState.isFetchExpired(604800000L);
    }


    /**
     * A site with no state needs a refresh, which syncSiteIfNeeded checks first; otherwise the
     * check must be stale and expired against the settings' refresh interval.
     */
    private boolean needsSiteRefresh(String siteId) {
        final BeaconTimestamps siteState = siteTimestamps.get(siteId);
        if (siteState == null) {
            return true;
        }
        return isSiteCheckStale(siteId)
                && siteState.isCheckExpired(ServiceLocator.getInstance().getAppSettings().getCacheRefreshTimeInterval());
    }


    /**
     * Decides whether a sighting should start a request, throttled per beacon. The first of the
     * app, site and beacon levels that starts a request ends the call, so one sighting causes at
     * most one request from this cascade.
     */
    private void checkBeaconSync(BCBeaconInternal beaconInternal) {
        if (beaconInternal == null) {
            return;
        }

        // Beacons with a blank beacon ID get no access state, so they are never throttled here.
        BeaconTimestamps accessState = getOrCreateAccessState(beaconInternal.getBeaconID());
        // Skips when the beacon's access state is not refresh-expired against 30000, or when the
        // beacon is UNAUTHORIZED with a syncedAt at most 10800000 ms old; a beacon synced one hour
        // ago gives 3600000, which skips.
        if ((accessState != null && !accessState.isRefreshExpired(30000L))
                ||
                (beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED
                        && beaconInternal.getSyncedAt() != null
                        && System.currentTimeMillis() - beaconInternal.getSyncedAt().getTime() <= 10800000L)) {
            // This means recently there are request already fired, or data is fresh enough
            return;
        }

        // Expiry runs first, so the status used below already reflects lapsed access.
        updateExpiredStatus(beaconInternal);

        // Computed once and passed to all three levels.
        boolean forceAccessSync = shouldForceAccessSync(beaconInternal);
        if (forceAccessSync) {
            Logger.Printer.debug("BCBeaconManagerInternal", "shouldForceAccessSyncForBeacon:%s,beacon id:%s,sn:%s",
                    forceAccessSync, beaconInternal.getBeaconID(), beaconInternal.getSerialNumber());
        }

        if (syncAppIfNeeded(forceAccessSync)) { // check app
            return;
        }

        if (syncSiteIfNeeded(beaconInternal.getSiteID(), forceAccessSync)) { // check site
            return;
        }

        if (syncBeaconIfNeeded(beaconInternal, forceAccessSync)) { // check beacon
            return;
        }

        // Stamped only when no request was started.
        if (accessState != null) {
            accessState.setRefreshedAt(new Date());
        }
    }


    /**
     * Returns true once a nearby-beacon request has been attempted by Bluetooth address or iBeacon
     * key. Requests need nearby discovery to be allowed. They go out for any status other than
     * SYNCED and UNAUTHORIZED, for SYNCED beacons without a site whose syncedAt is older than the
     * refresh interval, and for UNAUTHORIZED beacons synced more than 10800000 ms ago.
     */
    private boolean syncBeaconIfNeeded(BCBeaconInternal beaconInternal, boolean forceAccessSync) {

        final long refreshInterval = ServiceLocator.getInstance().getAppSettings().getCacheRefreshTimeInterval();

        boolean isSyncedOrUnauthorized = (beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED
                || beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);

        boolean isNeedAccessSync = (beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED);

        // synced beacon without SiteID whose data is older than the cache refresh interval
        boolean isNeedRefresh = beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED
                && StringUtils.isBlank(beaconInternal.getSiteID())
                && beaconInternal.getSyncedAt() != null
                && System.currentTimeMillis() - beaconInternal.getSyncedAt().getTime()
                > refreshInterval;

        // unauthorized beacon whose data is older than the access expiry time
        boolean isNeedRefresh2 = beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED
                && beaconInternal.getSyncedAt() != null
                && System.currentTimeMillis() - beaconInternal.getSyncedAt().getTime() > 10800000L;

        // Discover nearby beacons permission
        boolean isDiscoverNearbyBeacons = ServiceLocator.getInstance().getAppSettings().isDiscoverBeaconsNearby();

        // With nearby discovery off, a beacon that is neither SYNCED, UNAUTHORIZED nor
        // ACCESS_SYNCED is marked UNAUTHORIZED, which also stamps syncedAt, and no request is
        // made.
        if (!isSyncedOrUnauthorized && !isNeedAccessSync && !isDiscoverNearbyBeacons) {
            setBeaconSyncStatus(beaconInternal, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
            return false;
        }

        final String iBeaconKey = beaconInternal.getIBeaconKey();
        final String bluetoothAddress = beaconInternal.getBluetoothAddress();
        // ACCESS_SYNCED beacons reach this branch too, because they are not in the
        // synced-or-unauthorized group.
        if (!isSyncedOrUnauthorized || isNeedRefresh || isNeedRefresh2) {
            if (!isDiscoverNearbyBeacons) {
                return false;
            }
            // Identifiers are tried in the order address, iBeacon key, Eddystone UID, and only the
            // first one present is used. Request errors are logged, and for address and key the
            // request still counts as started.
            if (!StringUtils.isBlank(bluetoothAddress)) {
                try {
                    downloadManager.cacheNearbyBeaconByBluetoothAddress(bluetoothAddress);
                } catch (Exception e) {
                    Logger.Printer.debug("BCBeaconManagerInternal", e.toString());
                }
                return true;
            }
            if (!StringUtils.isBlank(iBeaconKey)) {
                try {
                    downloadManager.cacheNearbyBeaconByIBeaconKey(iBeaconKey);
                } catch (Exception e) {
                    Logger.Printer.debug("BCBeaconManagerInternal", e.toString());
                }
                return true;
            }
            if (beaconInternal.getEddystone() != null && !StringUtils.isBlank(beaconInternal.getEddystone().getUid())) {
                try {
                    downloadManager.cacheNearbyBeaconByEddystoneUid(beaconInternal.getEddystone().getUid());
                } catch (Exception e) {
                    Logger.Printer.debug("BCBeaconManagerInternal", e.toString());
                }
            }
        }

        return false;
    }

    /**
     * Tries, in order, an incremental fetch since the site's confirmedAt, a full fetch, and then
     * an access-summary request. Each returns true after its call, even if the call threw and was
     * only logged. Blank site ids return false.
     */
    private boolean syncSiteIfNeeded(String siteId, boolean forceAccessSync) {
        if (StringUtils.isBlank(siteId)) {
            return false;
        }


        // A site with no state lands here with a null since-date, which is the same request the
        // full sync makes.
        if (needsSiteRefresh(siteId)) {
            try {
                final BeaconTimestamps siteState = siteTimestamps.get(siteId);
                downloadManager.cacheBeaconsInSite(siteId, siteState != null ? siteState.getConfirmedAt() : null);
            } catch (Exception e) {
                Logger.Printer.debug("BCBeaconManagerInternal", e.toString());
            }

            return true;
        }


        if (needsSiteFullSync(siteId)) {
            try {
                downloadManager.cacheBeaconsInSite(siteId, null);
            } catch (Exception e) {
                Logger.Printer.debug("BCBeaconManagerInternal", e.toString());
            }
            return true;
        }


        // forceAccessSync bypasses the 259200000 sync age, but still needs isSiteAccessStale.
        boolean needSiteAccessSync = needsSiteSync(siteId) || (forceAccessSync && isSiteAccessStale(siteId));

        if (needSiteAccessSync) {
            try {
                downloadManager.cacheBeaconAccessSummariesInSite(siteId);
            } catch (Exception e) {
                Logger.Printer.debug("BCBeaconManagerInternal", e.toString());
            }

            return true;
        }


        return false;
    }


    /**
     * Same order as the site level: an incremental fetch since the app's confirmedAt, a full
     * fetch, then access summaries. forceAccessSync allows the access-summary request as soon as
     * needsAppSync holds, without waiting for needsScheduledSync.
     */
    private boolean syncAppIfNeeded(boolean forceAccessSync) {
        if (!isCacheFeatureEnabled()) {
            return false;
        }

        if (needsCacheRefreshNow()) {
            Logger.Printer.debug("BCBeaconManagerInternal", "cache refresh for app...");

            downloadManager.cacheAllBeaconsSince(appSyncState.getConfirmedAt());
            return true;

        } else if (needsFullSync()) {
            Logger.Printer.debug("BCBeaconManagerInternal", "cache full sync for app...");

            downloadManager.cacheAllBeaconsSince(null);
            return true;

        } else if (needsScheduledSync() || (forceAccessSync && needsAppSync())) {
            Logger.Printer.debug("BCBeaconManagerInternal", "cache access sync for app..., forceSync: %s", forceAccessSync);


            downloadManager.cacheAllBeaconAccessSummariesForApp();
            return true;
        }

        return false;
    }


    /**
     * Forces an access sync once a SYNCED, ACCESS_SYNCED or RESTORED beacon's syncedAt is old
     * enough for its ownership id: id 1 after 259200000 ms (three days), id 3 after 129600000 ms
     * (36 hours), and id 2 after half its revalidation time. Other ids, and beacons missing a
     * status, syncedAt, network access or ownership, never force.
     */
    private boolean shouldForceAccessSync(BCBeaconInternal beaconInternal) {
        if (beaconInternal == null
                || beaconInternal.getSyncedAt() == null
                || beaconInternal.getSyncStatus() == null
                || beaconInternal.getNetworkAccess() == null) {
            return false;
        }

        BCSyncStatus status = beaconInternal.getSyncStatus();

        // only forcing BC_SYNC_STATUS_SYNCED, BC_SYNC_STATUS_ACCESS_SYNCED, and BC_SYNC_STATUS_RESTORED beacons
        if ((status == BCSyncStatus.BC_SYNC_STATUS_SYNCED
                || status == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED
                || status == BCSyncStatus.BC_SYNC_STATUS_RESTORED) == false) {
            return false;
        }

        BCNetworkAccess networkAccess = beaconInternal.getNetworkAccess();
        if (networkAccess == null) {
            return false;
        }


        if (beaconInternal.getSyncedAt() == null) {
            return false;
        }

        long timeOffset = System.currentTimeMillis() - beaconInternal.getSyncedAt().getTime();
        boolean forceRefresh = false;

        BCNetworkAccessOwnerShip ownershipType = networkAccess.getOwnerShip();
        if (ownershipType == null) {
            return false;
        }
        switch (ownershipType.getId()) {
            case 1:
                forceRefresh = timeOffset > 259200000L;
                break;

            case 2:
                // Revalidation seconds become milliseconds, and 30000 ms or less is replaced by
                // 259200000. For example, 3600 seconds gives 3600000 and a force after 1800000 ms;
                // 20 seconds gives 20000, which is replaced, so the force comes after 129600000
                // ms.
                long ttl = networkAccess.getMaxSecondsBeforeRevalidation() * 1000L;
                if (ttl <= 30000L) {
                    ttl = 259200000L;
                }
                forceRefresh = (timeOffset > ttl / 2L);
                break;

            case 3:
                forceRefresh = timeOffset > 129600000L;
                break;

            default:
                break;
        }


        return forceRefresh;
    }


    /**
     * Only SYNCED, ACCESS_SYNCED and RESTORED beacons can change here. No network access means
     * NOT_SYNCED. Ownership id 0 means NOT_SYNCED without a syncedAt and UNAUTHORIZED with one.
     * Ids 2 and 3 can become EXPIRED, and other ids are left alone.
     */
    private void updateExpiredStatus(BCBeaconInternal beaconInternal) {
        if (beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED
                || beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED
                || beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
            BCNetworkAccess networkAccess = beaconInternal.getNetworkAccess();
            if (networkAccess == null && beaconInternal.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                Logger.Printer.debug("BCBeaconManagerInternal", "updateBeacon(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED)");
                setBeaconSyncStatus(beaconInternal, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
                return;
            }

            if (networkAccess == null || networkAccess.getOwnerShip() == null) {
                return;
            }
            final int id = networkAccess.getOwnerShip().getId();
            switch (id) {
                case 0:
                    if (beaconInternal.getSyncedAt() == null) {
                        if (beaconInternal.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED) {
                            setBeaconSyncStatus(beaconInternal, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
                        }
                        break;
                    }
                    if (beaconInternal.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                        setBeaconSyncStatus(beaconInternal, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                    }
                    break;

                case 2:
                    // Here only zero or negative values are replaced, unlike the 30000 ms floor in
                    // shouldForceAccessSync, so 20 seconds stays 20000 ms. A passed endsAt expires
                    // the beacon before its age is checked.
                    long ttl = networkAccess.getMaxSecondsBeforeRevalidation() * 1000L;
                    if (ttl <= 0) {
                        ttl = 259200000L;
                    }
                    final Date endsAt = networkAccess.getEndsAt();
                    if (endsAt != null && (System.currentTimeMillis() - endsAt.getTime()) > 0) {
                        setBeaconSyncStatus(beaconInternal, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                    } else if ((System.currentTimeMillis() - beaconInternal.getSyncedAt().getTime()) > ttl) {
                        setBeaconSyncStatus(beaconInternal, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                    }
                    break;

                case 3:
                    // Ownership id 3 expires after 259200000 ms (three days), while
                    // shouldForceAccessSync already forces a sync at half that age.
                    if (beaconInternal.getSyncedAt() != null && (System.currentTimeMillis() - beaconInternal.getSyncedAt().getTime()) > 259200000L) {
                        setBeaconSyncStatus(beaconInternal, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                    }
                    break;

                default:
                    break;
            }

        }
    }


    /**
     * Applies a status under three rules. ACCESS_SYNCED never overwrites SYNCED or RESTORED.
     * SYNCED, ACCESS_SYNCED and UNAUTHORIZED always stamp syncedAt with the current time. The
     * beacon is saved only on a change into UNAUTHORIZED, when it has a serial number and storage
     * exists. For example, a SYNCED beacon given ACCESS_SYNCED stays SYNCED but gets a fresh
     * syncedAt.
     */
    private void setBeaconSyncStatus(BCBeaconInternal beaconInternal, BCSyncStatus status) {
        if (beaconInternal == null) {
            return;
        }

        // Computed before the status changes, because afterwards the old status is gone.
        boolean shouldUpdate = (beaconInternal.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED
                && status == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);

        boolean wasSynced = (beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED
                || beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED);

        if (!wasSynced || status != BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED) {
            beaconInternal.setSyncStatus(status);
        }

        if (status == BCSyncStatus.BC_SYNC_STATUS_SYNCED
                || status == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED
                || status == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
            beaconInternal.setSyncedAt(new Date());
        }

        if (shouldUpdate && beaconInternal.getSerialNumber() != null && getCacheStore() != null) {
            getCacheStore().saveBeacon(beaconInternal, beaconInternal.getCacheIdentifier());
        }
    }

    /**
     * Discovery path. It passes isFromSync false, so an already cached beacon is merged only when
     * the incoming copy is SYNCED.
     */
    private BCCachingStatus cacheBeacon(BCBeaconInternal beaconInternal) {
        return cacheBeaconInternal(beaconInternal, false);
    }


    /**
     * Adds a new beacon under a fresh cache identifier or merges into an existing one, re-indexes
     * it, saves synced results and tells listeners. SKIPPED is returned while discovery is off,
     * for a beacon with no iBeacon key, address, Eddystone UID or URL, and for an existing beacon
     * when the incoming copy is neither from a sync nor SYNCED.
     */
    private BCCachingStatus cacheBeaconInternal(BCBeaconInternal beaconInternal, boolean isFromSync) {
        BCCachingStatus cachingStatus = BCCachingStatus.BC_CACHING_STATUS_SKIPPED;

        if (!isDiscovering()) {
            return cachingStatus;
        }

        if (beaconInternal == null || (StringUtils.isBlank(beaconInternal.getIBeaconKey())
                && StringUtils.isBlank(beaconInternal.getBluetoothAddress())
                && (beaconInternal.getEddystone() == null
                    || (StringUtils.isBlank(beaconInternal.getEddystone().getUid())
                            && StringUtils.isBlank(beaconInternal.getEddystone().getURL()))))) {
            return cachingStatus;
        }

        BCBeaconInternal cachedBeacon = findCachedBeacon(beaconInternal);
        if (cachedBeacon == null) {
            // A beacon not found in the indexes always gets a fresh identifier, replacing any
            // identifier it carried, such as one from storage.
            beaconInternal.setCacheIdentifier(UUID.randomUUID().toString().toUpperCase(Locale.US));

            cachedBeacons.put(beaconInternal.getCacheIdentifier(), beaconInternal);

            beaconInternal.setCachedAt(new Date());

            if (beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                cachingStatus = BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED;
            } else {
                cachingStatus = BCCachingStatus.BC_CACHING_STATUS_CACHED;
            }
            cachedBeacon = beaconInternal;

        } else {
            // The existing cached object is kept and takes the incoming API properties, so
            // references held elsewhere keep pointing at the live entry.
            if (isFromSync || beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                Logger.Printer.debug("BCBeaconManagerInternal", "synced beacon");
                cachedBeacon.copyApiPropertiesFromBeacon(beaconInternal);

                if (beaconInternal.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                    cachingStatus = BCCachingStatus.BC_CACHING_STATUS_SYNCED;
                } else {
                    cachingStatus = BCCachingStatus.BC_CACHING_STATUS_CACHED;
                }
            }
        }

        String cacheIdentifier = cachedBeacon.getCacheIdentifier();

        // Runs for every outcome, SKIPPED included, so the cached beacon always takes the incoming
        // status under setBeaconSyncStatus's rules.
        setBeaconSyncStatus(cachedBeacon, beaconInternal.getSyncStatus());

        // For non-skipped outcomes, the address, iBeacon key and Eddystone UID indexes are
        // updated; the peripheral index is kept by onBeaconDiscovered instead.
        if (cachingStatus != BCCachingStatus.BC_CACHING_STATUS_SKIPPED
                && !StringUtils.isBlank(cacheIdentifier)) {
            if (!StringUtils.isBlank(cachedBeacon.getBluetoothAddress())) {
                cacheIdByBluetoothAddress.put(cachedBeacon.getBluetoothAddress(), cacheIdentifier);
                Logger.Printer.debug("BCBeaconManagerInternal", "cached beacon for bluetooth address");
            }
            if (!StringUtils.isBlank(cachedBeacon.getIBeaconKey())) {
                cacheIdByIBeaconKey.put(cachedBeacon.getIBeaconKey(), cacheIdentifier);
                Logger.Printer.debug("BCBeaconManagerInternal", "cached beacon for IBeacon key");
            }

            if ((cachedBeacon.getEddystone() != null) && !StringUtils.isBlank(cachedBeacon.getEddystone().getUid())) {
                cacheIdByEddystoneUid.put(cachedBeacon.getEddystone().getUid(), cacheIdentifier);
                Logger.Printer.debug("BCBeaconManagerInternal", "cached beacon for eddystone uid key");
            }

            // Only synced outcomes are saved; a beacon that is merely cached stays in memory.
            if ((cachingStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED
                    || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED)
                    && getCacheStore() != null) {
                getCacheStore().saveBeacon(cachedBeacon, cacheIdentifier);
            }

            // Cached events carry the incoming beacon and synced events carry the cached one; for
            // a new beacon these are the same object.
            for (BeaconListenerAdapter listener : listeners.values()) {
                if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED
                        || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    listener.onBeaconsCached(Arrays.asList(beaconInternal));
                }

                if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED
                        || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    listener.onBeaconsSynced(Arrays.asList(cachedBeacon));
                }
            }
        }

        return cachingStatus;
    }


    /**
     * Each identifier of the passed beacon removes its index entry and whatever cache entry that
     * entry points to, so up to four cache entries can go if the identifiers point at different
     * ones. Index entries for identifiers this object does not carry stay behind. Storage is not
     * touched.
     */
    private void removeFromCache(BCBeaconInternal beaconInternal) {
        if (beaconInternal == null) {
            return;
        }

        final String iBeaconKey = beaconInternal.getIBeaconKey();

        String oldCacheIdentifier = null;
        if (!StringUtils.isBlank(iBeaconKey)) {
            oldCacheIdentifier = cacheIdByIBeaconKey.get(iBeaconKey);
            if (oldCacheIdentifier != null) {
                cacheIdByIBeaconKey.remove(iBeaconKey);
                cachedBeacons.remove(oldCacheIdentifier);
            }
        }

        final String bluetoothAddress = beaconInternal.getBluetoothAddress();

        if (!StringUtils.isBlank(bluetoothAddress)) {
            oldCacheIdentifier = cacheIdByBluetoothAddress.get(bluetoothAddress);

            if (oldCacheIdentifier != null) {
                cacheIdByBluetoothAddress.remove(bluetoothAddress);
                cachedBeacons.remove(oldCacheIdentifier);
            }
        }


        if (beaconInternal.getEddystone() != null && !StringUtils.isBlank(beaconInternal.getEddystone().getUid())) {
            oldCacheIdentifier = cacheIdByEddystoneUid.get(beaconInternal.getEddystone().getUid());
            if (oldCacheIdentifier != null) {
                cacheIdByEddystoneUid.remove(beaconInternal.getEddystone().getUid());
                cachedBeacons.remove(oldCacheIdentifier);
            }
        }


        if (!StringUtils.isBlank(beaconInternal.getPeripheralIdentifier())) {
            oldCacheIdentifier = cacheIdByPeripheralId.get(beaconInternal.getPeripheralIdentifier());
            if (oldCacheIdentifier != null) {
                cacheIdByPeripheralId.remove(beaconInternal.getPeripheralIdentifier());
                cachedBeacons.remove(oldCacheIdentifier);
            }
        }
    }


    /**
     * Starts an incremental app fetch since confirmedAt when needsCacheRefresh holds. Unlike the
     * discovery path, it does not depend on the discovering flag.
     */
    public void refreshAppCache() {
        if (needsCacheRefreshNow()) {
            downloadManager.cacheAllBeaconsSince(appSyncState.getConfirmedAt());
        }
    }

    /**
     * Returns the app's checkedAt, the time of the last app data answer, not its syncedAt.
     */
    public Date getLastSyncDate() {
        return appSyncState.getCheckedAt();
    }


    private void removeBeacons(List<BCBeaconInternal> beaconList) {
        if (beaconList != null && beaconList.size() > 0) {
            for (final BCBeaconInternal beaconInternal : beaconList) {
                removeFromCache(beaconInternal);
            }
        }
    }


    private void startMonitoringRegions(List<BCBeaconRegion> regionList) {
        if (regionList == null || regionList.size() <= 0) return;

        for (final BCBeaconRegion region : regionList) {
            startMonitoringRegion(region);
        }
    }

    /**
     * Keyed by identifier, so a region with the same identifier replaces the earlier one.
     */
    private void startMonitoringRegion(BCBeaconRegion region) {
        monitoredRegions.put(region.getIdentifier(), region);
        Logger.Printer.debug("BCBeaconManagerInternal", "STARTED MONITORING beacon region with identifier %s", region.getIdentifier());
    }


    private void stopMonitoringRegion(BCBeaconRegion region) {
        monitoredRegions.remove(region.getIdentifier());
    }


    /**
     * Removes every monitored region whose identifier is absent from the given list; the default
     * region goes too unless the region manager lists it. Regions are collected first and removed
     * afterwards.
     */
    private void stopMonitoringMissingRegions(List<BCBeaconRegion> regions) {
        if (monitoredRegions == null || monitoredRegions.size() == 0) {
            return;
        }

        List<BCBeaconRegion> monitoredRegionList = new ArrayList<>();

        for (final BCBeaconRegion region : monitoredRegions.values()) {
            List<BCBeaconRegion> filteredRegions = CollectionFilters.filterRegionsByIdentifier(regions, region.getIdentifier());
            if (filteredRegions.size() == 0) {
                monitoredRegionList.add(region);
            }
        }

        if (monitoredRegionList.size() > 0) {
            for (final BCBeaconRegion region : monitoredRegionList) {
                stopMonitoringRegion(region);
            }
        }
    }


    /**
     * Queues at most one settings update per call, for the first eligible ranged beacon. Nothing
     * is queued while a command is running or within 180000 ms (three minutes) of the last update.
     */
    private void triggerCrowdSourceUpdate(List<BCBeaconInternal> beaconList) {

        if (commandQueue.hasCurrentCommand()) {
            return;
        }

        final Date nowDate = new Date();

        if (lastCrowdSourceUpdate != null
                && ((nowDate.getTime() - lastCrowdSourceUpdate.getTime()) < 180000L)) {
            return;
        }

        for (final BCBeaconInternal rangedBeacon : beaconList) {
            BCBeaconInternal beacon = findCachedBeacon(rangedBeacon);

            // Only cached beacons whose status is set and is neither UNAUTHORIZED nor EXPIRED
            // qualify.
            if (beacon == null || beacon.getSyncStatus() == null
                    || beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED
                    || beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_EXPIRED) {
                continue;
            }

            // Needs an RSSI above -80, so -70 qualifies and -85 does not, and the cached beacon
            // must want a crowd-sourced version update.
            if (rangedBeacon.getRSSI() != null
                    && rangedBeacon.getRSSI() > -80
                    && beacon.shouldUpdateVersionCrowdSourced(true)) {
                // The ranged object is passed, not the cached one, and with no callback; the
                // throttle timestamp is set once the call returns.
                applySettingsInternal(rangedBeacon, null);
                lastCrowdSourceUpdate = nowDate;

                Logger.Printer.debug("BCBeaconManagerInternal", "crowd_source_update:%s, ver:%s",
                        beacon.getSerialNumber(), beacon.getPendingVersion());
                return;
            }

        }

    }


    /**
     * Index order matches the listener calls in onBeaconsRanged. Only SYNCED or RESTORED beacons
     * are placed. ROLE_ALL is filled by role 2, iBeacon or Eddystone, and never holds duplicates.
     */
    private List<List<BCBeaconInternal>> partitionBeaconsByRole(List<? extends BCBeacon> beacons) {
        final List<List<BCBeaconInternal>> beaconsByRole = new ArrayList<>();

        final int ROLE_MAX_COUNT = 7;
        final int ROLE_ALL = 0;
        final int ROLE_PUBLISH = 1;
        final int ROLE_CONFIGURE = 2;
        final int ROLE_NEW_IBEACON = 3;
        final int ROLE_APPLE_IBEACON = 4;
        final int ROLE_EDDYSTONE = 5;
        final int ROLE_ADOPT_EDDYSTONE_GENERIC = 6;

        for (int i = 0; i < ROLE_MAX_COUNT; i++) {
            beaconsByRole.add(new ArrayList<BCBeaconInternal>());
        }

        for (final BCBeacon beacon : beacons) {
            final BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;
            final BCNetworkAccess networkAccess = beaconInternal.getNetworkAccess();

            if (beaconInternal.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED && beaconInternal.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                continue;
            }

            if (networkAccess != null && networkAccess.getPermittedRoles() != null) {
                for (final BCNetworkAccessRole role : networkAccess.getPermittedRoles()) {
                    // Role id 2 goes to index 6 and to the all list, id 1 to index 1, and id 3 to
                    // index 2; other ids are ignored. A role listed twice adds the beacon twice to
                    // its own list.
                    if (role.getId() == 2) {
                        final List<BCBeaconInternal> bCNetworkAccessRoleAdoptGeneric = beaconsByRole.get(ROLE_ADOPT_EDDYSTONE_GENERIC);
                        bCNetworkAccessRoleAdoptGeneric.add(beaconInternal);
                        if (!beaconsByRole.get(ROLE_ALL).contains(beaconInternal)) {
                            beaconsByRole.get(ROLE_ALL).add(beaconInternal);
                        }
                    } else if (role.getId() == 1) {
                        beaconsByRole.get(ROLE_PUBLISH).add(beaconInternal);
                    } else if (role.getId() == 3) {
                        beaconsByRole.get(ROLE_CONFIGURE).add(beaconInternal);
                    }
                }
            }

            // A beacon can appear in several lists at once, for example newborn, iBeacon and all.
            if (beaconInternal.isNewBorn()) {
                beaconsByRole.get(ROLE_NEW_IBEACON).add(beaconInternal);
            }

            if (beaconInternal.isIBeacon()) {
                beaconsByRole.get(ROLE_APPLE_IBEACON).add(beaconInternal);
                if (!beaconsByRole.get(ROLE_ALL).contains(beaconInternal)) {
                    beaconsByRole.get(ROLE_ALL).add(beaconInternal);
                }
            }

            if (beaconInternal.isEddystone()) {
                beaconsByRole.get(ROLE_EDDYSTONE).add(beaconInternal);
                if (!beaconsByRole.get(ROLE_ALL).contains(beaconInternal)) {
                    beaconsByRole.get(ROLE_ALL).add(beaconInternal);
                }
            }
        }

        return beaconsByRole;
    }


    /**
     * Refreshes the crowd-source flag from the settings whenever they change; onBeaconsRanged
     * reads it on the next batch.
     */
    @Override
    public void onConfigChanged() {
        crowdSourceEnabled = ServiceLocator.getInstance().getAppSettings().isCrowdSourceBeaconUpdates();
    }


}
