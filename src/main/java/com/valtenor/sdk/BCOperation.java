/*
 * Base type for queued SDK work items: each carries a type from BCOperationType, a state from
 * BCOperationState, an identifier and a long-operation flag, each guarded by a lock object or by
 * synchronizing on the held value. The is* predicates group types into beacon, site, region and
 * access-summary families for callers that route work. canStart decides whether an operation
 * should run by first requiring network access, then asking the beacon or site managers whether
 * the cached data for that type and key is stale. handleResult hands execution to the concrete
 * subclass together with the callback.
 */
package com.valtenor.sdk;

abstract class BCOperation {

    /**
     * Declared in the order PAUSED, READY, EXECUTING, FINISHED, CANCELLED; this class itself tests
     * only READY, FINISHED and CANCELLED.
     */
    public enum BCOperationState {
        BC_OPERATION_PAUSED_STATE,
        BC_OPERATION_READY_STATE,
        BC_OPERATION_EXECUTING_STATE,
        BC_OPERATION_FINISHED_STATE,
        BC_OPERATION_CANCELLED_STATE,
    }

    /**
     * The type drives both the is* predicates and the branch chosen in canStart; a type matched by
     * no branch there starts whenever the network is available.
     */
    public enum BCOperationType {
        BC_OPERATION_TYPE_UNKNOWN,
        BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION,
        BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY,
        BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP,
        BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP,
        BC_OPERATION_TYPE_POST_BEACON_VISITS,
        BC_OPERATION_TYPE_POST_EVENTS,
        BC_OPERATION_TYPE_CACHE_BEACON_REGIONS,
        BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
        BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN,
        BC_OPERATION_TYPE_GET_PLATFORM_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES,
        BC_OPERATION_TYPE_GET_TARGET_SPEEDS,
        BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_MODES,
        BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID,
        BC_OPERATION_TYPE_GET_BEACON_VERSION,
        BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION,
        BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION,
        BC_OPERATION_TYPE_LATEST_BEACON,
        BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE,
        BC_OPERATION_TYPE_GET_APP_TOKEN,
        BC_OPERATION_TYPE_GET_TEAMS,
        BC_OPERATION_TYPE_GET_APPS,
        BC_OPERATION_TYPE_GET_TEAMMATES,
        BC_OPERATION_TYPE_GET_SITES,
        BC_OPERATION_TYPE_GET_CATEGORIES,
        BC_OPERATION_TYPE_GET_BEACONS,
        BC_OPERATION_TYPE_GET_TEAM_INVITES,
        BC_OPERATION_TYPE_SEND_TEAM_INVITE,
        BC_OPERATION_TYPE_GET_ALERTS,
        BC_OPERATION_TYPE_GET_TEAM_INSIGHTS,
        BC_OPERATION_TYPE_GET_SITE_INSIGHTS,
        BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS,
        BC_OPERATION_TYPE_GET_BEACON_INSIGHTS,
        BC_OPERATION_TYPE_GET_APP_INSIGHTS,
        BC_OPERATION_TYPE_CREATE_BEACON,
        BC_OPERATION_TYPE_UPDATE_BEACON,
        BC_OPERATION_TYPE_MOVE_BEACON,
        BC_OPERATION_TYPE_DELETE_BEACON,
        BC_OPERATION_TYPE_CREATE_TEAM,
        BC_OPERATION_TYPE_UPDATE_TEAM,
        BC_OPERATION_TYPE_DELETE_TEAM,
        BC_OPERATION_TYPE_SWITCH_TO_TEAM,
        BC_OPERATION_TYPE_CREATE_APP,
        BC_OPERATION_TYPE_UPDATE_APP,
        BC_OPERATION_TYPE_DELETE_APP,
        BC_OPERATION_TYPE_CREATE_SITE,
        BC_OPERATION_TYPE_UPDATE_SITE,
        BC_OPERATION_TYPE_DELETE_SITE,
        BC_OPERATION_TYPE_CREATE_CATEGORY,
        BC_OPERATION_TYPE_CREATE_CATEGORIES,
        BC_OPERATION_TYPE_UPDATE_CATEGORY,
        BC_OPERATION_TYPE_DELETE_CATEGORY,
        BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER,
        BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP,
        BC_OPERATION_TYPE_CACHE_APP_WITH_APP_TOKEN,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID,
        BC_OPERATION_TYPE_START_PURRING,
        BC_OPERATION_TYPE_GET_MILK,
        BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS,
        BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM,
        BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE,
        BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE,
        BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS,
        BC_OPERATION_TYPE_GET_FUTURE_SETTINGS,
        BC_OPERATION_TYPE_FIRMWARE_CONFIRM
    }

    /**
     * Stays null until setType is called; with a null type every is* predicate returns false and
     * canStart applies only the network check.
     */
    private volatile BCOperationType operationType;
    /**
     * Separate lock objects let state and type be read and written without contending on each
     * other.
     */
    private final Object stateLock = new Object();
    private final Object typeLock = new Object();

    /**
     * Starts as the empty string; it is printed in the verbose log when canStart returns true.
     */
    private volatile String identifier = "";

    public String getIdentifier() {
        synchronized (identifier) {
            return identifier;
        }
    }

    public void setIdentifier(String identifier) {
        synchronized (this.identifier) {
            this.identifier = identifier;
        }
    }

    /**
     * Boxed flag defaulting to false; the code here only stores and returns it.
     */
    private volatile Boolean longOperation = false;

    public Boolean isLongOperation() {
        synchronized (longOperation) {
            return longOperation;
        }
    }

    public void setLongOperation(Boolean longOperation) {
        synchronized (this.longOperation) {
            this.longOperation = longOperation;
        }
    }

    /**
     * Every operation begins in READY; later states come only through setState.
     */
    public BCOperation() {
        state = BCOperationState.BC_OPERATION_READY_STATE;
    }

    private volatile BCOperationState state;

    public BCOperationState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Any state may follow any other; nothing here enforces an order of transitions.
     */
    public void setState(BCOperationState state) {
        synchronized (stateLock) {
            this.state = state;
        }
    }

    public BCOperationType getType() {
        synchronized (typeLock) {
            return operationType;
        }
    }

    public void setType(BCOperationType type) {
        synchronized (typeLock) {
            this.operationType = type;
        }
    }

    /**
     * True for nine types: the two app-wide caches, the three nearby lookups, the single-beacon
     * cache by Bluetooth address, the two per-site caches and GET_BEACONS.
     */
    public boolean isBeaconOperation() {
        return getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID ||
                getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS;
    }

    /**
     * Subset of isBeaconOperation covering only the two caches that span the whole app.
     */
    public boolean isAppWideBeaconCache() {
        return getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP;
    }

    /**
     * Reads the type once and compares that value, unlike the neighbouring predicates that call
     * getType for each comparison.
     */
    public boolean isNearbyBeaconOperation() {
        BCOperationType type = getType();

        return type == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
                type == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID ||
                type == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY;
    }

    /**
     * Five types that fetch beacons by key or by site: the three nearby lookups plus the two
     * per-site caches; the single-beacon cache by Bluetooth address is not included.
     */
    public boolean isBeaconLookup() {
        return getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID;
    }

    /**
     * Covers four site fetches; CACHE_SITE_WITH_SITE_ID is also checked in the ApiRequest branch
     * of canStart.
     */
    public boolean isSiteOperation() {
        return getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID ||
                getType() == BCOperationType.BC_OPERATION_TYPE_GET_SITES;
    }

    public boolean isBeaconRegionOperation() {
        return getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS;
    }

    /**
     * Both access-summary caches, app-wide and per-site; each of them also counts as a beacon
     * operation.
     */
    public boolean isAccessSummaryOperation() {
        return getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID ||
                getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP;
    }

    /**
     * Dispatches on the runtime subclass, and only these three are handled. For any other subclass
     * the call does nothing and the callback is never invoked. ApiRequest's execute
     * does not receive the service.
     */
    public void handleResult(OperationService service, final OperationCallback callback) {
        if (this instanceof BCGetOperation) {
            ((BCGetOperation) this).execute(callback, service);
        } else {
            if (this instanceof ApiRequest) {
                ((ApiRequest) this).execute(callback);
            } else {
                if (this instanceof CreateTeamOperation) {
                    ((CreateTeamOperation) this).execute(callback, service);
                }
            }
        }
    }

    /**
     * Subclasses stop their running task here and mark the operation cancelled.
     */
    public abstract void cancel();

    /**
     * FINISHED and CANCELLED are distinct states, so a cancelled operation reports false here.
     */
    public boolean isFinished() {
        return getState() == BCOperationState.BC_OPERATION_FINISHED_STATE;
    }

    public boolean isCancelled() {
        return getState() == BCOperationState.BC_OPERATION_CANCELLED_STATE;
    }

    // Whether the operation should run now, based on connectivity and on what is already cached
    public boolean canStart() {
        // Starts true and each branch below can only clear it, so a type with no branch, or a
        // beacon not found in the cache, lets the operation start.
        boolean canStart = true;

        // don't let the op start if we're not connected
        if (!NetworkUtils.isNetworkAvailable(ValteNorSDKService.getServiceContext())){
            // Returning here skips every manager lookup below and the verbose log at the end.
            return false;
        }

        // The BCGetOperation keys (modifiedAfter, iBeacon key, Bluetooth address, Eddystone UID,
        // site id, location) pick which staleness check applies.
        if (this instanceof BCGetOperation) {
            BCGetOperation operation = (BCGetOperation) this;

            // App-wide access summaries start only when the beacon manager reports that an app
            // sync is needed.
            if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP) {
                if (!ServiceLocator.getInstance().getBeaconManagerInternal().needsAppSync()) {
                    canStart = false;
                }

            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                // With modifiedAfter set the gate is needsCacheRefresh; with it null the gate is
                // needsFullSync, so the same type is checked against two different conditions.
                if (operation.getModifiedAfter() != null) {
                    if (!ServiceLocator.getInstance().getBeaconManagerInternal().needsCacheRefresh()) {
                        canStart = false;
                    }
                } else {
                    if (!ServiceLocator.getInstance().getBeaconManagerInternal().needsFullSync()) {
                        canStart = false;
                    }
                }

            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                // don't let the op start if the beacon is already synced or unauthorized
                final BCBeaconInternal beacon = ServiceLocator.getInstance().getBeaconManagerInternal().getBeaconByIBeaconKey(operation.getIbeaconKey());

                // Unlike the Bluetooth and Eddystone branches, which test isSynced, this one
                // blocks on either SYNCED or UNAUTHORIZED status; a beacon absent from the cache
                // (null) lets the lookup run.
                if (beacon != null &&
                        (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
                                beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED)) {
                    canStart = false;
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                // don't let the op start if the beacon is already synced
                final BCBeaconInternal beacon = ServiceLocator.getInstance().getBeaconManagerInternal().getBeaconByBluetoothAddress(operation.getBluetoothAddress());

                // A beacon missing from the cache, or present but not synced, leaves canStart
                // true.
                if (beacon != null && beacon.isSynced()) {
                    canStart = false;
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                // don't let the op start if the beacon is already synced
                final BCBeaconInternal beacon = ServiceLocator.getInstance().getBeaconManagerInternal().getBeaconByEddystoneUid(operation.getEddystoneUid());

                if (beacon != null && beacon.isSynced()) {
                    canStart = false;
                }
            }

            else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                // getSiteId() is passed as the key for the per-site check, here and in the
                // beacons-in-site branch.
                if (!ServiceLocator.getInstance().getBeaconManagerInternal().isSiteAccessStale(operation.getSiteId())) {
                    canStart = false;
                }

            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                // Same split as the app-wide beacon cache: modifiedAfter set uses
                // isSiteCheckStale, null uses isSiteFetchStale, both keyed by the site id.
                if (operation.getModifiedAfter() != null) {
                    if (!ServiceLocator.getInstance().getBeaconManagerInternal().isSiteCheckStale(operation.getSiteId())) {
                        canStart = false;
                    }
                } else {
                    if (!ServiceLocator.getInstance().getBeaconManagerInternal().isSiteFetchStale(operation.getSiteId())) {
                        canStart = false;
                    }
                }

            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                // Gated by the site manager's isSyncDue; when it reports false the app-wide site
                // cache does not start.
                if (!ServiceLocator.getInstance().getSiteManager().isSyncDue()) {
                    canStart = false;
                }

            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                // don't let the op start if the location is too close to the last known one
                if (DownloadOperationManager.getLastLocation() != null &&  operation.getLocation().distanceTo(DownloadOperationManager.getLastLocation()) < 250.0) {
                    // With no last location the check passes, and && stops before getLocation() is
                    // called. Example: a new location 100.0 away from the last gives 100.0 < 250.0
                    // and blocks the operation, while 300.0 away lets it start.
                    canStart = false;
                }
            }
        } else if (this instanceof ApiRequest) {
            // ApiRequest covers the single-beacon cache by Bluetooth address and
            // the site cache by site id. Its other types start whenever the network is available.
            ApiRequest operation = (ApiRequest) this;
            // don't let the op start if the beacon with that bluetooth address is already synced
            if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                // Same rule as the nearby Bluetooth branch: only a cached, synced beacon blocks
                // the operation.
                final BCBeaconInternal beacon = ServiceLocator.getInstance().getBeaconManagerInternal().getBeaconByBluetoothAddress(operation.getBluetoothAddress());

                if (beacon != null && beacon.isSynced()) {
                    canStart = false;
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                // The site cache by id starts only when the site manager's needsSync reports true
                // for that id.
                if (!ServiceLocator.getInstance().getSiteManager().needsSync(operation.getSiteId())) {
                    canStart = false;
                }
            }
        }

        // Both log lines run only when the operation is allowed to start, so they record what is
        // about to execute.
        if (canStart) {
            Logger.Printer.verbose("BCOperation", "OPERATION SHOULD START for %s", getType());
            Logger.Printer.verbose("BCOperation", "executing operation at %s", getIdentifier());
        }

        return canStart;
    }
}
