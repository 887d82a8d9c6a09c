/*
 * Pages through a REST listing for one operation. start() requests page 1, each reply is parsed on
 * the executor thread that ran the request, and the next page is requested until the server's
 * pagination says none remain. Items from each page are appended to one of eight synchronized
 * lists, chosen by the operation's type. Beacon, site and region pages are also pushed straight to
 * their managers through deliverResult. When paging stops, a bundle of everything gathered goes to
 * deliverResult and then to the OperationCallback, while listings of more than four pages for an
 * operation not yet marked long are handed to the OperationService instead.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves one operation and one resource path; its lists are only ever appended to
 * and are emptied nowhere but in the constructors, so reusing an instance mixes the items of
 * separate runs.
 */
class BCPaginator {
    /**
     * Queue that receives long operations; when null, the hand-off is skipped and paging continues
     * here whatever the page count.
     */
    private OperationService operationService;
    private BCOperation operation;
    private OperationCallback operationCallback;
    /**
     * Relative path the URL template is built on; fetchPage only logs and returns while it is
     * blank.
     */
    private String resourcePath;
    /**
     * Replaced wholesale by the pagination object of each reply, so page and pageCount describe
     * the last page received; it is also the object handed to each new BCPaginatorOperation, which
     * reads perPage from it when filling the URL.
     */
    private BCPagination pagination;
    /**
     * Set by start() and cleared once the final bundle is sent; while false, onSuccess delivers
     * after the current page instead of requesting the next one.
     */
    private boolean fetchAll;
    /**
     * Keeps fetchPage from starting a second request; it is set when a task is launched and
     * cleared only at the top of onSuccess.
     */
    private boolean isLoading;

    /**
     * Per-type accumulators: only the list matching the operation's type is filled, and the final
     * bundle copies it into a new list, so later appends do not change what was delivered.
     */
    private List<BCBeaconInternal> beacons;
    private List<BCSiteInternal> sites;
    private List<BCCategory> categories;
    private List<BCBeaconRegion> beaconRegions;
    private List<BCTeam> teams;
    private List<BCAppInternal> apps;
    /**
     * Holds the person taken from each teammate in a teammates listing, not the teammate objects
     * themselves.
     */
    private List<BCPerson> people;
    private List<BCAlert> alerts;

    /**
     * Extra query pairs that buildUrl appends after the page placeholders; may be null.
     */
    private Map<String, String> parameters;
    /**
     * Most recent request task; cancel() reaches only this one.
     */
    private BCPaginatorOperation currentTask;

    /**
     * BCPaginatorOperation calls these methods directly from doInBackground, so both run on an
     * executor thread rather than the main thread.
     */
    private ConfigCallback callback = new ConfigCallback() {
        @Override
        public void onSuccess(String jsonResult) {
            Logger.Printer.verbose("BCPaginator", "OPERATION SUCCEEDED for %s", operation.getType());
            // Cleared before anything else so that fetchNextPage below, or a later fetchPage, is
            // able to launch the next request.
            isLoading = false;
            JsonObject jsonObject = new JsonParser().parse(jsonResult).getAsJsonObject();
            JsonObject paginationObject = jsonObject.getAsJsonObject("pagination");
            // The field is replaced before any branch reads it, so hasMorePages and
            // deliverResult's last-page test already describe this reply; for example, a reply
            // reporting page 2 with pageCount 3 still has more pages.
            pagination = GsonProvider.getGson().fromJson(paginationObject.getAsJsonObject(), BCPagination.class);

            // Long means more than 4 pages. For example, pageCount 5 qualifies and pageCount 4 is
            // paged here. This needs an operation not yet handed back and a queue to hand it to.
            boolean checkAndEnqueue = !operation.isLongOperation() && pagination.getPageCount() > 4 && operationService != null;
            // verbose logging
            if (checkAndEnqueue) {
                Logger.Printer.verbose("BCPaginator", "detected long operation for %s", operation.getType());
            }

            // A long operation not yet handed back is handed to the queue
            // with a larger page size instead of being paged here
            if (checkAndEnqueue) {
                // When the operation is a get operation holding a paginator, that paginator's page
                // size becomes 100; at that size 480 items take 5 requests.
                if (operation instanceof BCGetOperation) {
                    BCPaginator paginator = ((BCGetOperation) operation).getTask();
                    if (paginator != null) {
                        paginator.getPagination().setPerPage(100);
                    }
                }
                // The items of this reply are dropped: nothing is appended, delivered or reported
                // for this page here.
                operationService.enqueueOperation(operation);
                return;
            }

            // Branches are tested in order and the first match wins, so the beacon test takes
            // precedence over the site and region tests.
            if (operation.isBeaconOperation()) {
                JsonArray jsonArray = jsonObject.getAsJsonArray("beacons");
                // Arrays.asList wraps the parsed array, so result is a fixed-size view that is
                // never null; an empty JSON array gives an empty list.
                List<BCBeaconInternal> result = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCBeaconInternal[].class));
                // A nearby lookup that finds no beacons is sent through onError as a 403, whose
                // handling reports an empty result for the matching beacon types; paging stops
                // because of the return.
                if (operation.isNearbyBeaconOperation()) {
                    if (result == null || result.size() <= 0) {
                        Logger.Printer.verbose("BCPaginator", "result code 200, but object count <=0");
                        onError(new BCError(403, "result code 200, but object count <=0"));
                        return;
                    }
                }
                for(BCBeaconInternal beacon : result){
                    // Each beacon is stamped with the time this reply was handled; only beacons
                    // with a creation time are marked synced, and the rest keep their parsed
                    // status.
                    beacon.setSyncedAt(new Date());
                    if(beacon.getCreatedAt() != null) {
                        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                    }
                    // Address and UUID are upper-cased before the beacons are stored or delivered,
                    // so stored values share one case.
                    beacon.setBluetoothAddressUpperCase();
                    beacon.setProximityUUIDStringUpperCase();
                }
                beacons.addAll(result);

                // The page goes into the accumulator and also, as its own bundle, to
                // deliverResult, so managers see each page as it arrives.
                Bundle returnBundle = new Bundle();
                returnBundle.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList<BCBeaconInternal>(result));

                deliverResult(returnBundle);
            } else if (operation.isSiteOperation()) {
                JsonArray jsonArray = jsonObject.getAsJsonArray("sites");
                List<BCSiteInternal> result = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCSiteInternal[].class));
                for(BCSiteInternal site : result){
                    site.setSyncedAt(new Date());
                    // Unlike beacons, sites are marked synced whether or not they carry a creation
                    // time.
                    site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                }
                sites.addAll(result);

                Bundle returnBundle = new Bundle();
                returnBundle.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList<BCSiteInternal>(result));
                deliverResult(returnBundle);
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                JsonArray jsonArray = jsonObject.getAsJsonArray("categories");
                List<BCCategory> result = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCCategory[].class));
                // Categories, teams, apps, teammates and alerts are only accumulated; nothing is
                // delivered for them until paging ends.
                categories.addAll(result);
            } else if (operation.isBeaconRegionOperation()) {
                JsonArray jsonArray = jsonObject.getAsJsonArray("beaconRegions");
                List<BCBeaconRegion> result = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCBeaconRegion[].class));
                beaconRegions.addAll(result);
                for(BCBeaconRegion region : result){
                    // Regions are upper-cased after being added; the list holds the same objects,
                    // so the accumulator sees the change too.
                    region.setProximityUUIDStringUpperCase();
                    region.setKeepAliveProximityUUIDStringUpperCase();
                }

                Bundle returnBundle = new Bundle();
                returnBundle.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList<BCBeaconRegion>(result));
                deliverResult(returnBundle);
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                JsonArray jsonArray = jsonObject.getAsJsonArray("teams");
                List<BCTeam> result = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCTeam[].class));
                teams.addAll(result);
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                JsonArray jsonArray = jsonObject.getAsJsonArray("apps");
                List<BCAppInternal> result = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCAppInternal[].class));
                apps.addAll(result);
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                JsonArray jsonArray = jsonObject.getAsJsonArray("teammates");
                List<BCTeammate> result = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCTeammate[].class));
                for(BCTeammate teammate : result){
                    people.add(teammate.getPerson());
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                JsonArray jsonArray = jsonObject.getAsJsonArray("alerts");
                List<BCAlert> result = Arrays.asList(GsonProvider.getGson().fromJson(jsonArray.getAsJsonArray(), BCAlert[].class));
                alerts.addAll(result);
            }

            // If we aren't supposed to fetch all the pages or there isn't any left to fetch go ahead and deliver the result
            // Otherwise go ahead and get another page
            if (fetchAll && hasMorePages()) {
                // Asks for the page after the one the server reported; because isLoading was
                // cleared above, fetchPage launches the request.
                fetchNextPage();
            } else {
                // The final bundle holds every item gathered across pages under the same keys used
                // per page, so a handler can read either kind of bundle the same way.
                Bundle returnBundle = new Bundle();

                if (operation.isBeaconOperation()) {
                    returnBundle.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList<BCBeaconInternal>(beacons));
                } else if (operation.isSiteOperation()) {
                    returnBundle.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList<BCSiteInternal>(sites));
                } else if (operation.isBeaconRegionOperation()) {
                    returnBundle.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList<BCBeaconRegion>(beaconRegions));
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                    returnBundle.putParcelableArrayList("ValteNorSDK_CATEGORIES", new ArrayList<BCCategory>(categories));
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                    returnBundle.putParcelableArrayList("ValteNorSDK_TEAMS", new ArrayList<BCTeam>(teams));
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                    returnBundle.putParcelableArrayList("ValteNorSDK_APPS", new ArrayList<BCAppInternal>(apps));
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                    returnBundle.putParcelableArrayList("ValteNorSDK_TEAMMATES", new ArrayList<BCPerson>(people));
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                    returnBundle.putParcelableArrayList("ValteNorSDK_ALERTS", new ArrayList<BCAlert>(alerts));
                }

                // deliverResult runs again on the complete set, so beacon, site and region
                // managers receive the final page's items a second time, inside the full list.
                deliverResult(returnBundle);
                // The operation callback hears of success only here, after the managers have been
                // updated.
                operationCallback.onOperationSuccess(operation, returnBundle);
                // Cleared so that any later reply handled by this instance delivers after its own
                // page rather than paging on.
                fetchAll = false;
            }
        }

        // Turns a bundle into a sync result for the manager of its type, reading the list back
        // under the key it was stored with; a missing list, or an operation that is none of
        // beacon, site or region, leaves every manager untouched.
        protected void deliverResult(Bundle bundle) {
            Logger.Printer.verbose("BCPaginator", "OPERATION SUCCEEDED for %s", operation.getType());
            // Comes from the latest reply's pagination: page 3 of 3 gives true, page 2 of 3 gives
            // false.
            boolean isLastPage = !hasMorePages();
            if (operation.isBeaconOperation()) {
                List<BCBeaconInternal> apiResults = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");
                if (apiResults != null) {
                    String siteId = null;
                    // A site id is attached only on the last page of a lookup. Site-scoped
                    // operations use their own site id. Other lookups take it from the
                    // first beacon, but only when more than one beacon came back; with exactly
                    // one, it stays null.
                    if (isLastPage && operation.isBeaconLookup()) {
                        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                                || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                            siteId = ((BCGetOperation) operation).getSiteId();
                        } else {
                            if (apiResults.size() > 1) {
                                siteId = apiResults.get(0).getSiteID();
                            }
                        }
                    }

                    BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManagerInternal();

                    BeaconStatusInfo beaconResult = new BeaconStatusInfo();
                    // A fixed 200 marks this as a success result; onError builds the same result
                    // type carrying the server's error code instead.
                    beaconResult.setHttpStatusCode(200);
                    beaconResult.setBeacons(apiResults);

                    if (siteId != null) {
                        beaconResult.setSiteId(siteId);
                    }

                    if (operation.isAppWideBeaconCache()) {
                        // An app-wide cache counts as including the app's latest beacons only
                        // once its final page is delivered.
                        beaconResult.setIncludingLatestForApp(isLastPage);
                    }

                    // Only a get operation carries a modified-after value to pass on.
                    if (operation instanceof BCGetOperation) {
                        beaconResult.setModifiedAfter(((BCGetOperation) operation).getModifiedAfter());
                    }

                    if (operation.isNearbyBeaconOperation()) {
                        beaconResult.setNearbyRequest(true);
                    }

                    // Only access-summary operations produce access-summary results.
                    beaconResult.setAccessSummary(operation.isAccessSummaryOperation());

                    beaconManager.onSyncResult(beaconResult);
                }
            } else if (operation.isSiteOperation()) {
                ArrayList<BCSiteInternal> apiResults = bundle.getParcelableArrayList("ValteNorSDK_SITES");
                if (apiResults != null) {
                    SiteManager siteManager = ServiceLocator.getInstance().getSiteManager();


                    BCSiteSyncResult siteResult = new BCSiteSyncResult();
                    siteResult.setHttpStatusCode(200);
                    siteResult.setSites(apiResults);
                    // Only the app-wide site cache sets the latest-for-app flag and
                    // modified-after, and for that type the operation is cast to BCGetOperation.
                    if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                        siteResult.setIsIncludeLatestForApp(isLastPage);
                        siteResult.setModifiedAfter(((BCGetOperation) operation).getModifiedAfter());
                    }

                    siteManager.cacheSitesFromSyncResult(siteResult);

                    // After caching sites for a location lookup, the location that was used is
                    // recorded through DownloadOperationManager.
                    if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                        DownloadOperationManager.setLastLocation(((BCGetOperation) operation).getLocation());
                    }
                }
            } else if (operation.isBeaconRegionOperation()) {
                ArrayList<BCBeaconRegion> apiResults = bundle.getParcelableArrayList("ValteNorSDK_BEACON_REGIONS");
                if (apiResults != null) {
                    // Regions carry no last-page flag; each call hands over only the regions in
                    // the bundle it was given.
                    RegionBatch regionsBatch = new RegionBatch();
                    regionsBatch.setHttpStatusCode(200);
                    regionsBatch.setRegions(apiResults);
                    BCBeaconRegionManager regionMonitor = ServiceLocator.getInstance().getBeaconRegionManager();
                    regionMonitor.handleRegionResponse(regionsBatch);
                }
            }
        }

        // Reports every failure to the operation callback; for status 400, 401, 403, 404 or 500
        // and above it first gives the beacon or site manager an empty result tagged with what was
        // looked up. Other codes, such as 0 or -1 from BCPaginatorOperation, and a null error skip
        // that step.
        @Override
        public void onError(BCError error) {
            Logger.Printer.verbose("BCPaginator", "OPERATION FAILED for %s", operation.getType());
            if (error != null && (error.getStatusCode() == 404
                    || error.getStatusCode() == 400
                    || error.getStatusCode() == 401
                    || error.getStatusCode() == 403
                    || error.getStatusCode() >= 500)) {
                // Only these six beacon lookup types produce a beacon result, and each is tagged
                // below by its own identifier.
                if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                        || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                        || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID
                        || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS
                        || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                        || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                    BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManagerInternal();

                    BeaconStatusInfo beaconResult = new BeaconStatusInfo();
                    beaconResult.setHttpStatusCode(error.getStatusCode());
                    // An empty list with the error code stands for no beacons found for the
                    // identifier.
                    beaconResult.setBeacons(new ArrayList<>());

                    if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                        beaconResult.setBeaconId(((BCGetOperation) operation).getIbeaconKey());
                        beaconResult.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.IBEACON_KEY);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        beaconResult.setBeaconId(((BCGetOperation) operation).getBluetoothAddress());
                        beaconResult.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                        beaconResult.setBeaconId(((BCGetOperation) operation).getEddystoneUid());
                        beaconResult.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.EDDYSTONE_UID);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        // This type is read through ApiRequest rather than BCGetOperation.
                        beaconResult.setBeaconId(((ApiRequest) operation).getBluetoothAddress());
                        beaconResult.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                            || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                        beaconResult.setSiteId(((BCGetOperation) operation).getSiteId());
                    }

                    beaconManager.onSyncResult(beaconResult);
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    BCSiteSyncResult siteResult = new BCSiteSyncResult();
                    siteResult.setHttpStatusCode(error.getStatusCode());
                    siteResult.setSiteID(((ApiRequest) operation).getSiteId());
                    SiteManager siteManager = ServiceLocator.getInstance().getSiteManager();
                    siteManager.cacheSitesFromSyncResult(siteResult);
                }

                Logger.Printer.verbose("BCPaginator", String.format("opeation fail: code %d, op-type: %s", error.getStatusCode(), operation.getType()));
            }
            operationCallback.onOperationError(operation, error);
        }
    };

    /**
     * Returns the live object rather than a copy, so a change such as setPerPage holds only until
     * the next reply replaces the field.
     */
    public BCPagination getPagination() {
        return pagination;
    }

    /**
     * Leaves operation, parameters, callbacks and queue unset, so buildUrl adds only the page
     * placeholders.
     */
    public BCPaginator(String resourcePath) {
        this.resourcePath = resourcePath;
        initFields();
    }

    /**
     * Parameters are kept as the given map and read each time a page URL is built.
     */
    public BCPaginator(BCOperation operation, String resourcePath, Map<String, String> parameters, OperationCallback operationCallback, OperationService operationService) {
        this.operation = operation;
        this.resourcePath = resourcePath;
        this.parameters = parameters;
        this.operationCallback = operationCallback;
        this.operationService = operationService;
        initFields();
    }

    /**
     * Each run starts with a default pagination, idle, and with empty lists; the lists are
     * synchronized because replies are handled on executor threads.
     */
    private void initFields() {
        pagination = new BCPagination();
        isLoading = false;
        fetchAll = false;
        beacons = Collections.synchronizedList(new ArrayList<BCBeaconInternal>());
        sites = Collections.synchronizedList(new ArrayList<BCSiteInternal>());
        categories = Collections.synchronizedList(new ArrayList<BCCategory>());
        beaconRegions = Collections.synchronizedList(new ArrayList<BCBeaconRegion>());
        teams = Collections.synchronizedList(new ArrayList<BCTeam>());
        apps = Collections.synchronizedList(new ArrayList<BCAppInternal>());
        people = Collections.synchronizedList(new ArrayList<BCPerson>());
        alerts = Collections.synchronizedList(new ArrayList<BCAlert>());
    }

    /**
     * Starts at page 1 and turns on fetching of all remaining pages; no request starts while one
     * is in flight or resourcePath is blank, though fetchAll is still set.
     */
    public void start() {
        fetchAll = true;
        fetchPage(1);
    }

    /**
     * Cancels only the latest task, with interruption; the flags and the gathered lists stay as
     * they are.
     */
    public synchronized void cancel(){
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }

    private void fetchPage(int page) {
        if (StringUtils.isBlank(resourcePath)) {
            Logger.Printer.verbose("BCPaginator", "Need to set resourcePath.");
            return;
        }

        if (!isLoading) {
            currentTask = new BCPaginatorOperation();
            currentTask.setPagination(pagination);
            currentTask.setUrl(buildUrl());
            currentTask.setCallback(callback);

            // The page number reaches the task as its execute argument; the URL still holds
            // placeholders that the task fills in.
            currentTask.executeOnExecutor(TaskExecutors.EXECUTOR, new Integer[]{page});
            isLoading = true;
        }
    }

    public int getCurrentPage() {
        return pagination.getPage();
    }

    public boolean hasMorePages() {
        // A reply reporting page 4 of 4, or a page count of 0, ends paging.
        return pagination.getPage() < pagination.getPageCount();
    }

    private void fetchNextPage() {
        // After a reply reporting page 2, this asks for page 3.
        fetchPage(getCurrentPage() + 1);
    }

    /**
     * Leaves :currentPage and :perPage as placeholders, for example
     * "sites?page=:currentPage&perPage=:perPage&teamID=x". BCPaginatorOperation fills them per
     * request. Keys are appended as given; values are percent-encoded as UTF-8.
     */
    private String buildUrl() {
        String url = resourcePath + "?page=:currentPage&perPage=:perPage";
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                try {
                    // Parameter order follows the map's iteration order; a value such as "a b"
                    // becomes "a+b", since URLEncoder applies form encoding.
                    url += "&" + new String(key.getBytes(), "UTF-8") + "=" + URLEncoder.encode(parameters.get(key), "UTF-8");
                } catch (UnsupportedEncodingException error) {
                    Logger.Printer.error("BCPaginator", error.toString());
                }
            }
        }
        return url;
    }
}
