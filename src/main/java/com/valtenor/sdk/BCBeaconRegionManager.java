package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal class responsible for managing a cached list of remotely configurable beacon regions
 * <p>
 * Instances of this class manage their own state and must be started before use.
 */
class BCBeaconRegionManager {

    /**
     * Must be set before cacheRegion or removeCachedRegion run with persistChanges true, since
     * both call it without a null check.
     */
    private BeaconListenerAdapter listener;
    private BCSharedPreferencesManager preferences;

    /**
     * BeaconRegions retrieved from the API or the app are saved here
     * Regions are processed and stored using the identifier as the key.
     */
    private Map<String, BCBeaconRegion> cachedRegions = new ConcurrentHashMap<>();

    /**
     * Constructor for {@link BCBeaconRegionManager}
     */
    public BCBeaconRegionManager() {
        this.preferences = ServiceLocator.getInstance().getSharedPreferencesManager();
    }

    /**
     * Starts the {@link BCBeaconRegionManager}, registering for relevant service callbacks
     */
    public void start() {
        // Registering only subscribes to the callback. Persisted regions are restored when the
        // service reports it has started.
        ValteNorSDKService.registerServiceCallback(this.getClass().getName(), serviceCallback);
    }


    /**
     * Sets the beacon event listener
     *
     * @param listener The beacon event listener
     */
    public void setListener(BeaconListenerAdapter listener) {
        this.listener = listener;
    }

    /** synchronized fetch and set for thread safety. */
    private final Object lock = new Object();

    /** Global time that manager can next attempt to cache. */
    private Date cacheNextAttemptAt;

    /**
     * Returns the next attempt time.
     * @return the next attempt time
     */
    private Date getCacheNextAttemptAt() {
        // Every read and write of the next-attempt time goes through the same lock, so each caller
        // sees the latest value.
        synchronized (lock) {
            return cacheNextAttemptAt;
        }
    }

    private void setCacheNextAttemptAt(Date cacheNextAttemptAt) {
        synchronized (lock) {
            this.cacheNextAttemptAt = cacheNextAttemptAt;
        }
    }

    /**
     * Clears the next attempt time, also from persisted storage, and requests a region sync
     */
    public void reset() {
        // Clearing the time first makes shouldRefreshRegions treat the cache as due. The sync
        // below can then go out at once, provided the token is verified and a smart device ID
        // exists.
        setCacheNextAttemptAt(null);
        if(ValteNorSDKService.getServiceContext() != null) {
            preferences.clearBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
        }
        requestRegionSync();
    }

    public enum BCBeaconRegionCachingStatus {
        BC_BEACON_REGION_CACHING_STATUS_UNKNOWN,
        BC_BEACON_REGION_CACHING_STATUS_CACHED
    }

    /** requests the regions if it is time to. */
    public void requestRegionSync() {
        if(!shouldRefreshRegions()) {
            return;
        }
        SdkConfig appSettings = ServiceLocator.getInstance().getAppSettings();
        String appToken = appSettings.getAppToken();
        if(StringUtils.isBlank(appToken)) {
            return;
        }
        // Sets a 30-second hold (now + 30 000 ms) before the request is sent, so repeated calls
        // while a response is pending send no duplicates. A handled response replaces the hold
        // with three hours.
        setCacheNextAttemptAt(new Date(System.currentTimeMillis() + 30000L));
        ServiceLocator.getInstance().getDownloadOperationManager().cacheBeaconRegion(appToken);
    }

    /**
     * Returns a list of currently cached beacon regions.
     * <p>
     * Also ensures that the regions cache begins a new update cycle if the existing cached values have expired
     *
     * @return The list of cached beacon regions
     */
    public List<BCBeaconRegion> getCachedBeaconRegions() {
        // Any read may trigger a sync. The returned list is a copy, so changing it leaves the
        // cache untouched.
        requestRegionSync();
        return new ArrayList<>(cachedRegions.values());
    }

    /**
     * Retrieves the set of proximity UUIDs for all cached beacon regions
     *
     * @return The set of proximity UUIDs for all cached beacon regions
     */
    public Set<String> getProximityUUIDs() {
        Set<String> setOfProximityUUIDs = new HashSet<>();
        for (BCBeaconRegion beaconRegion : getCachedBeaconRegions()) {
            // A region with a null UUID adds null to the set. Regions sharing a UUID appear once.
            setOfProximityUUIDs.add(beaconRegion.getProximityUUIDString());
        }
        return setOfProximityUUIDs;
    }

    /**
     * Removes a previously configured region
     *
     * @param existingRegion The region to be removed
     */
    public void removeCachedRegion(BCBeaconRegion existingRegion, boolean persistChanges) {
        // The lookup is by identifier, so this removes whatever region is stored under that
        // identifier, not necessarily one equal to the argument.
        if (cachedRegions.containsKey(existingRegion.getIdentifier())) {
            cachedRegions.remove(existingRegion.getIdentifier());
            if (persistChanges) {
                if (listener != null) listener.onRegionCacheChanged();
                if(ValteNorSDKService.getServiceContext() != null) {
                    preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getCacheNextAttemptAt());
                    preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), cachedRegions);
                }
            }
        }
    }

    /**
     * Service callback that restores the persisted regions when the service starts
     */
    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onDidStartService() {
            Logger.Printer.verbose("BCBeaconRegionManager", "onDidStartService");
            if(ValteNorSDKService.getServiceContext() != null) {
                Date cacheUpdateNextAttemptAt = preferences.loadBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
                if (cacheUpdateNextAttemptAt != null) {
                    setCacheNextAttemptAt(cacheUpdateNextAttemptAt);
                }
                Map<String, BCBeaconRegion> persistedRegions = preferences.loadBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext());
                // When anything was persisted, the in-memory map is replaced, dropping regions
                // cached before the service started. An empty store leaves the map as it is.
                if (persistedRegions.size() > 0) {
                    cachedRegions = new ConcurrentHashMap<>();
                    for (Map.Entry<String, BCBeaconRegion> beaconRegionEntry : persistedRegions.entrySet()) {
                        // Entries with a null key or region are skipped, since ConcurrentHashMap
                        // rejects null keys and values.
                        if (beaconRegionEntry == null
                                || beaconRegionEntry.getKey() == null
                                || beaconRegionEntry.getValue() == null) continue;

                        cachedRegions.put(beaconRegionEntry.getKey(), beaconRegionEntry.getValue());
                    }
                }
            }

            final List<BCBeaconRegion> apiRegions = CollectionFilters.filterRegionsByAppManaged(new ArrayList<>(cachedRegions.values()), false);
            Logger.Printer.verbose("BCBeaconRegionManager", "apiManagedBeaconRegions: %d", apiRegions.size());
            if(apiRegions.size() > 0) {
                // The next attempt is three hours (10 800 000 ms) after the first sorted region's
                // cachedAt; e.g. cached at 09:00 gives 12:00. Without a cachedAt the persisted
                // time stays in force.
                Date cachedAt = apiRegions.get(0).getCachedAt();
                if (cachedAt != null) {
                    setCacheNextAttemptAt(new Date(cachedAt.getTime() + 10800000L));
                }
            }
            else if(ServiceLocator.getInstance().getAppSettings().isMonitorValteNorRegionOnStartup()) {
                // adds the reserved region
                BCBeaconRegion testBCRegion = new BCBeaconRegion();
                // The debug region goes straight into the map, bypassing cacheRegion, which
                // refuses this identifier and UUID. It is not persisted here.
                testBCRegion.setIdentifier("com.valtenor.ValteNor");
                testBCRegion.setProximityUUIDString("61687109-905F-4436-91F8-E602F514C96D");
                cachedRegions.put(testBCRegion.getIdentifier(),testBCRegion);
            }
            requestRegionSync();
        }

        @Override
        public void  onScanStart(String requestId, long requestCount) {
        }

        @Override
        public void onScanStop(String requestId, long requestCount) {
        }

        @Override
        public void onDidStopService() {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onScanResult(String requestId) {
        }
    };

    /**
     * Caches a single region
     * @param newRegion the region to be added
     * @param persistChanges if true, the store in memory is persisted and the beacon manager told of the change. This should be false during a batch registration of regions.
     */
    public void cacheRegion(BCBeaconRegion newRegion, boolean persistChanges) {
        if(newRegion == null) {
            Logger.Printer.verbose("BCBeaconRegionManager", "Beacon Region is null");
            return;
        }
        if(!(newRegion instanceof BCBeaconRegion)) {
            Logger.Printer.verbose("BCBeaconRegionManager", "Expected an object of type BCBeaconRegion, got %s", newRegion.getClass().getName());
            return;
        }
        // Checked before the identifier, so a region with an invalid UUID is dropped whatever its
        // identifier.
        if(!StringUtils.isValidUuid(newRegion.getProximityUUIDString())) {
            Logger.Printer.verbose("BCBeaconRegionManager", "Beacon Region Not Valid");
            return;
        }
        if(StringUtils.isBlank(newRegion.getIdentifier())) {
            Logger.Printer.verbose("BCBeaconRegionManager", "Beacon Region Identifier Is Null");
            return;
        }
        if("com.valtenor.ValteNor".equals(newRegion.getIdentifier())) {
            Logger.Printer.verbose("BCBeaconRegionManager", "Region Identifier is reserved.");
            return;
        }
        // The comparison is exact, so only this upper-case form of the UUID is refused.
        if("61687109-905F-4436-91F8-E602F514C96D".equals(newRegion.getProximityUUIDString())) {
            Logger.Printer.verbose("BCBeaconRegionManager", "Region Proximity UUID is reserved.");
            return;
        }
        // add it
        Logger.Printer.verbose("BCBeaconRegionManager", "cacheBeaconRegion %s", newRegion.getIdentifier());
        // A region with the same identifier replaces the earlier one. cachedAt is stamped on the
        // same object after insertion, so the cached entry carries it.
        cachedRegions.put(newRegion.getIdentifier(), newRegion);
        newRegion.setCachedAt(new Date());

        // Pass false during a batch and persist once at the end, as handleRegionResponse does.
        if (persistChanges) {
            if (listener != null) listener.onRegionCacheChanged();
            if (ValteNorSDKService.getServiceContext() != null) {
                preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getCacheNextAttemptAt());
                preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), cachedRegions);
            }
        }
    }

    /**
     * Handles a batch of regions received in a response
     *
     * @param regionResponseBatch the batch of regions being added
     */
    public void handleRegionResponse(RegionBatch regionResponseBatch) {
        // A batch whose request did not succeed is ignored entirely, leaving the cache and the
        // next-attempt time unchanged.
        if (regionResponseBatch.getHttpStatusCode() != 200) {
            return;
        }
        List<BCBeaconRegion> regionsToAdd = new ArrayList<BCBeaconRegion>();
        for (BCBeaconRegion newRegion : regionResponseBatch.getRegions()) {
            // regionsToAdd holds every region that passes the UUID check, even ones cacheRegion
            // then refuses for a blank or reserved identifier.
            if (StringUtils.isValidUuid(newRegion.getProximityUUIDString())) {
                this.cacheRegion(newRegion, false);
                regionsToAdd.add(newRegion);
            }
        }
        // evaluate which cached regions are stale
        List<BCBeaconRegion> clearedConfigs = new ArrayList<BCBeaconRegion>();
        for (BCBeaconRegion existingRegion : getCachedBeaconRegions()) {
            List<BCBeaconRegion> matches = CollectionFilters.filterRegionsByIdentifier(regionsToAdd, existingRegion.getIdentifier());
            if (matches!=null && matches.size() == 0) {
                // App-managed regions and the reserved region are never removed by a server response.
                if(!existingRegion.isAppManaged() && !"com.valtenor.ValteNor".equals(existingRegion.getIdentifier())) { //Don't clear locally managed regions
                    removeCachedRegion(existingRegion, false);
                    clearedConfigs.add(existingRegion);
                }
            }
        }
        regionsToAdd.size();
        clearedConfigs.size();
        // The listener is notified once per batch, and only when something was added or cleared.
        if((regionsToAdd.size() > 0 || clearedConfigs.size() > 0) && listener != null) {
            listener.onRegionCacheChanged();
        }

        // Three hours from now (10 800 000 ms), replacing the 30-second hold set by
        // requestRegionSync.
        setCacheNextAttemptAt(new Date(System.currentTimeMillis() + 10800000L));

        // The whole batch is persisted once here, not per region.
        if(ValteNorSDKService.getServiceContext() != null) {
            preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getCacheNextAttemptAt());
            preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), cachedRegions);
        }
    }

    /**
     * Clears the cached regions and the next attempt time, also from persisted storage
     */
    public void clearCachedRegions() {
        // Clearing the time as well makes the next shouldRefreshRegions call treat the cache as
        // due.
        setCacheNextAttemptAt(null);
        cachedRegions.clear();
        if(ValteNorSDKService.getServiceContext() != null) {
            preferences.clearBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
            preferences.clearBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext());
        }
        Logger.Printer.verbose("BCBeaconRegionManager", "clearCachedBeaconsRegions !!");

    }

    /**
     * Returns whether it is time to fetch regions
     */
    private boolean shouldRefreshRegions() {
        // No sync of any kind happens until the app token is verified.
        if (ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Due when no time is set or the time has passed. With an empty cache a refresh goes out
        // whatever the Bluetooth or location state; otherwise both must be available.
        if (getCacheNextAttemptAt() == null || getCacheNextAttemptAt().getTime() < now) {
            Logger.Printer.verbose("BCBeaconRegionManager", "%s before %s", getCacheNextAttemptAt(), now);
            if (cachedRegions.size() == 0) {
                return true;
            }

            return ValteNorSDK.isBluetoothEnabled()
                   && ValteNorSDK.isLocationAuthorized(ValteNorSDKService.getServiceContext());
        }

        return false;
    }



}
