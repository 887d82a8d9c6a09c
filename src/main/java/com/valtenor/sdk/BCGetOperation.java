package com.valtenor.sdk;

import android.location.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A class to handle paginated GET requests, built by the factory methods below and executed
 * through a paginated task.
 */
final class BCGetOperation extends BCOperation {

    /*
     * PUBLIC PROPERTIES
     */

    /*
     * The query parameters for the get request, as string key/value pairs.
     */
    private Map<String, String> _params = new HashMap<>();

    /**
     * This replaces the whole map. Factories that never call it keep the default empty map and
     * send no query parameters.
     */
    public void setParams(Map<String, String> params) {
        this._params = params;
    }
    /*
     * PRIVATE PROPERTIES
     */

    /*
     * The specific paginated task that the request operation will initiate and own.
     */
    private BCPaginator task;

    /*
     * The site ID the request targets.
     */
    private String siteId;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    private String ibeaconKey;

    public String getIbeaconKey() {
        return ibeaconKey;
    }

    public void setIbeaconKey(String ibeaconKey) {
        this.ibeaconKey = ibeaconKey;
    }

    private String bluetoothAddress;

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    private String eddystoneUid;

    public String getEddystoneUid() {
        return eddystoneUid;
    }

    public void setEddystoneUid(String eddystoneUid) {
        this.eddystoneUid = eddystoneUid;
    }

    private Date modifiedAfter;

    public Date getModifiedAfter() {
        return modifiedAfter;
    }

    public void setModifiedAfter(Date modifiedAfter) {
        this.modifiedAfter = modifiedAfter;
    }

    private Location location;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /*
     * Fetch our currently running task.
     */
    public BCPaginator getTask() {
        return task;
    }

    /*
     * INITIALIZERS
     * =================================================================================
     */

    public BCGetOperation() {
    }

    /*
     * Creates and returns an operation for caching all beacons for a particular app.
     *
     * @param date The earliest date from which to cache all beacons.
     * @return The BCGetOperation instance.
     */
    public static BCGetOperation forAllBeaconsModifiedAfter(Date date) {
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP);
        operation.setIdentifier("beacons");
        operation.setModifiedAfter(date);

        // With a null date, no modifiedAfter parameter is sent and the request covers all beacons.
        if (date != null) {
            Map<String, String> params = new HashMap<>();
            params.put("modifiedAfter", BCDateFormatter.format(date));
            operation.setModifiedAfter(date);
            operation.setParams(params);
        }

        Logger.Printer.verbose("BCPaginatedRequestOperation", "PRO for operationForCachingAllBeaconsForAppModifiedAfter %s", date);
        return operation;
    }

    /*
     * Creates and returns an operation for caching all beacons for a particular site.
     *
     * @param siteID The site ID for which to cache beacons
     * @param date The earliest modification date to cache from, or null for all.
     * @exception Exception if siteID is invalid
     * @return The BCGetOperation instance.
     */
    public static BCGetOperation forSiteBeacons(String siteId, Date date) throws Exception {
        // A null site ID is rejected before the path is built, which would otherwise read
        // "sites/null/beacons".
        if (siteId == null) {
            throw new Exception("Expected String is null");
        }
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
        // For example, site ID "42" gives the identifier "sites/42/beacons".
        operation.setIdentifier("sites/" + siteId + "/beacons");
        operation.setSiteId(siteId);
        operation.setModifiedAfter(date);

        // With a null date, every beacon in the site is requested.
        if (date != null) {
            Map<String, String> params = new HashMap<>();
            params.put("modifiedAfter", BCDateFormatter.format(date));
            operation.setParams(params);
        }

        Logger.Printer.verbose("BCPaginatedRequestOperation", "PRO for operationForCachingBeaconsInSiteWithSiteID %s modifiedAfter %s", siteId, date);
        return operation;
    }

    /*
     * Creates and returns an operation for caching all beacons for a particular bluetooth address.
     *
     * @param bluetoothAddress The beacon's address.
     * @exception Exception if bluetoothAddress is invalid
     * @return The BCGetOperation instance.
     */
    public static BCGetOperation forNearbyBluetoothAddress(String bluetoothAddress) throws Exception {
        if (bluetoothAddress == null) {
            throw new Exception("Expected String is null");
        }
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS);
        // The address is placed directly in the path, for example "beacons/<address>/nearby", and
        // no query parameters are set.
        operation.setIdentifier("beacons/" + bluetoothAddress + "/nearby");
        operation.setBluetoothAddress(bluetoothAddress);
        Logger.Printer.verbose("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithBluetoothAddress %s", operation.getBluetoothAddress());
        return operation;
    }

    /*
     * Creates and returns an operation for caching beacons nearby a beacon with a particular iBeacon key.
     *
     * @param ibeaconKey A collection of identifying beacon information.
     * @exception Exception if ibeaconKey is invalid
     * @return The BCGetOperation instance.
     */
    public static BCGetOperation forNearbyIBeaconKey(String ibeaconKey) throws Exception {
        if (ibeaconKey == null) {
            throw new Exception("Expected String is null");
        }
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);
        // Unlike the address and Eddystone lookups, the key goes into query parameters rather than
        // the path.
        operation.setIdentifier("beacons/nearby");
        operation.setIbeaconKey(ibeaconKey);

        // The key is split on colons. For example, "U:100:7" gives proximityUUID "U", major "100"
        // and minor "7". A key with no colons sets only proximityUUID, fields past the third are
        // ignored, and trailing empty fields are dropped by split.
        String[] delimitedArray = ibeaconKey.split(":");
        Map<String, String> params = new HashMap<>();
        if (delimitedArray.length > 0)
            params.put("proximityUUID", delimitedArray[0]);
        if (delimitedArray.length > 1)
            params.put("major", delimitedArray[1]);
        if (delimitedArray.length > 2)
            params.put("minor", delimitedArray[2]);
        operation.setParams(params);

        Logger.Printer.verbose("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithIBeaconKey %s", operation.getIbeaconKey());
        return operation;
    }

    /*
     * Creates and returns an operation for caching beacons nearby a beacon with a particular Eddystone UID.
     *
     * @param eddystoneUID A collection of identifying beacon information.
     * @exception Exception if eddystoneUID is invalid
     * @return The BCGetOperation instance.
     */
    public static BCGetOperation forNearbyEddystoneUid(String eddystoneUid) throws Exception {
        if (eddystoneUid == null) {
            throw new Exception("Eddystone UID is null.");
        }
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID);
        // The UID is placed directly in the path, and no query parameters are set.
        operation.setIdentifier("beacons/" + eddystoneUid + "/nearby");
        operation.setEddystoneUid(eddystoneUid);

        Logger.Printer.verbose("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithEddystoneUIDString %s", operation.getEddystoneUid());
        return operation;
    }

    /*
     * Creates and returns an operation for caching all sites for a given application.
     *
     * @param date An earliest date from which to cache the sites.
     * @return The BCGetOperation instance.
     */
    public static BCGetOperation forAllSitesModifiedAfter(Date date) {
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP);
        operation.setIdentifier("sites");
        operation.setModifiedAfter(date);

        // With a null date, all sites are requested.
        if (date != null) {
            Map<String, String> params = new HashMap<>();
            params.put("modifiedAfter", BCDateFormatter.format(date));
            operation.setParams(params);
        }

        Logger.Printer.verbose("BCPaginatedRequestOperation", "PRO for operationForCachingAllSitesForAppModifiedAfter %s", date);
        return operation;
    }


    /*
     * Creates and returns an operation for caching sites that are within a certain range of a given location.
     *
     * @param location A location object for which to find sites near.
     * @return The BCGetOperation instance.
     */
    public static BCGetOperation forSitesNearby(Location location) throws Exception {
        if (location == null) {
            throw new Exception("Expected Location is null");
        }
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION);
        operation.setIdentifier("sites/nearby");
        operation.setLocation(location);

        // Coordinates go out as Java's decimal rendering of the doubles, for example "-33.8688".
        String lat = String.valueOf(location.getLatitude());
        String lng = String.valueOf(location.getLongitude());
        // The search distance is fixed and does not depend on the location passed in.
        String distance = String.valueOf(3219);

        Map<String, String> params = new HashMap<>();
        params.put("latitude", lat);
        params.put("longitude", lng);
        params.put("distance", distance);
        operation.setParams(params);

        Logger.Printer.verbose("BCPaginatedRequestOperation", "PRO for SitesNearbyLocation");
        return operation;

    }

    /*
     * Creates and returns an operation for caching beacon regions for a given application.
     *
     * @param appToken The application token for which to cache beacon regions.
     * @exception Exception if appToken is invalid
     * @return The BCGetOperation instance.
     */
    public static BCGetOperation forBeaconRegions(String appToken) throws Exception {
        if (appToken == null) {
            throw new Exception("Expected String is null");
        }
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS);
        // For example, token "T" gives "apps/T/beaconRegions". No query parameters are set.
        operation.setIdentifier("apps/" + appToken + "/beaconRegions");
        Logger.Printer.verbose("BCPaginatedRequestOperation", "PRO for BeaconRegions for appToken %s", appToken);
        return operation;
    }

    /*
     * Creates and returns an operation for caching all beacon access summaries for a particular site.
     *
     * @param siteID The site ID for which to cache beacons
     * @exception Exception if siteID is invalid
     * @return The BCGetOperation instance.
     */
    public static BCGetOperation forSiteAccessSummaries(String siteID) throws Exception {
        if (siteID == null) {
            throw new Exception("site id is null");
        }
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID);
        // The path is the same as in forSiteBeacons. Only the resultsAsAccessSummary parameter and
        // the operation type tell the two apart.
        operation.setIdentifier(String.format("sites/%s/beacons", siteID));
        operation.setSiteId(siteID);
        Map<String, String> params = new HashMap<>();
        params.put("resultsAsAccessSummary", "true");
        operation.setParams(params);
        return operation;
    }

    /*
     * Creates and returns an operation for caching all beacon access summaries for the app.
     *
     * @return BCGetOperation instance.
     */
    public static BCGetOperation forAllAccessSummaries() throws Exception {
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP);
        // The path is the same as in forAllBeaconsModifiedAfter, but there is no modifiedAfter
        // filter and the summary flag is added.
        operation.setIdentifier("beacons");
        Map<String, String> params = new HashMap<>();
        params.put("resultsAsAccessSummary", "true");
        operation.setParams(params);
        return operation;
    }

    /*
     * Execute the operation
     */
    public void execute(OperationCallback callback, OperationService service) {
        Logger.Printer.verbose("BCPaginatedRequestOperation", "Executing operation %s", getType());

        // The paginator is built once, from the identifier, parameters, callback and service given
        // at the first execute. Later calls reuse it, so changing parameters or passing a
        // different callback afterwards does not reach it.
        if (task == null) {
            task = new BCPaginator(this, getIdentifier(), _params, callback, service);
        }

        task.start();
    }

    /*
     * Cancels the running task and marks the operation as cancelled.
     */
    @Override
    public synchronized void cancel() {
        // The operation is marked cancelled even when no paginator was ever created.
        if (task != null) {
            task.cancel();
        }
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

}
