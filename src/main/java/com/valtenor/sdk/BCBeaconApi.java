/*
 * Holds one beacon's id, team, site, category and custom-value state behind per-field locks, and
 * sends Cloud API requests about that beacon: insights, attribute updates, team moves, versions
 * and confirmations, modes, loudnesses, target speeds and team regions. Each request method stores
 * its caller in the shared mBeaconCallback slot and builds an ApiRequest, PutObjectsOperation or
 * CreateTeamOperation whose path comes from the beacon id. It then runs the operation with a
 * wrapper from operationCallbackFor. That wrapper puts its own caller back in the slot and hands
 * the result to mOperationCallback, which branches on the operation type to pick the callback
 * method. switchToTeam chains several calls: it may load and create categories on the target team,
 * then sets the new fields and sends an update, and afterwards either adjusts cached team and site
 * objects or restores the old values.
 */
package com.valtenor.sdk;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class to store the team, site and category state of a {@link com.valtenor.sdk.BCBeaconInternal} object and perform Cloud API actions on that BCBeaconInternal.
 */
class BCBeaconApi {
    /**
     * Log tag passed to Logger.Printer when JSON building or parsing fails, and for the verbose
     * move-request dump.
     */
    private static final String TAG = "BCBeaconApi";
    
    /**
     * Each state field below has its own lock, so a getter or setter on one field never waits on a
     * caller using another field.
     */
    private final Object mBeaconIDLock = new Object();
    private final Object TeamIDLock = new Object();
    private final Object mSiteIDLock = new Object();
    private final Object mSiteNameLock = new Object();
    private final Object mSiteLock = new Object();
    private final Object mCategoriesLock = new Object();
    private final Object mCustomValuesLock = new Object();

    /**
     * The state fields are volatile as well as lock-guarded, because the request methods and
     * switchToTeam read and write them directly without taking the locks.
     */
    protected volatile String id;
    protected volatile String teamID;
    protected volatile String siteID;
    protected volatile String siteName;
    protected volatile BCSite site;
    protected volatile BCCategory[] categories;
    protected volatile BCCustomValue[] customValues;

    /**
     * Parameters of the most recent getBeaconInsightsForEndDate call, kept so the insights success
     * branch can stamp them on the returned BCBeaconInsights.
     */
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    /**
     * Boxed so the success branch can test for null; it stays null until the first insights
     * request sets it from the primitive duration.
     */
    private Long mDuration;
    
    /**
     * There is one slot shared by every request on this object. Each request's wrapper from
     * operationCallbackFor sets it just before delivery, so each result goes to its own caller.
     */
    protected transient BCBeaconCallback mBeaconCallback;

    /**
     * All state starts out null; callers fill it through the setters or by direct field access
     * from subclasses.
     */
    public BCBeaconApi() {}

    public String getBeaconID() {
        synchronized (mBeaconIDLock) {
            return id;
        }
    }

    public void setBeaconID(String id) {
        synchronized (mBeaconIDLock) {
            this.id = id;
        }
    }

    public String getTeamID() {
        synchronized (TeamIDLock) {
            return teamID;
        }
    }

    public void setTeamID(String teamID) {
        synchronized (TeamIDLock) {
            this.teamID = teamID;
        }
    }

    public String getSiteID() {
        synchronized (mSiteIDLock) {
            return siteID;
        }
    }

    public void setSiteID(String siteID) {
        synchronized (mSiteIDLock) {
            this.siteID = siteID;
        }
    }

    public String getSiteName() {
        synchronized (mSiteNameLock) {
            return siteName;
        }
    }

    public void setSiteName(String siteName) {
        synchronized (mSiteNameLock) {
            this.siteName = siteName;
        }
    }

    public BCSite getSite() {
        synchronized (mSiteLock) {
            return site;
        }
    }

    public void setSite(BCSite site) {
        synchronized (mSiteLock) {
            this.site = site;
        }
    }

    public BCCategory[] getCategories() {
        synchronized (mCategoriesLock) {
            return categories;
        }
    }

    public void setCategories(BCCategory[] categories) {
        synchronized (mCategoriesLock) {
            this.categories = categories;
        }
    }

    public BCCustomValue[] getCustomValues() {
        synchronized (mCustomValuesLock) {
            return customValues;
        }
    }

    public void setCustomValues(BCCustomValue[] customValues) {
        synchronized (mCustomValuesLock) {
            this.customValues = customValues;
        }
    }

    /**
     * Load this BCBeacon's insights from the Cloud API ending at the end date.
     *
     * @param endDate a {@link java.util.Date} representing the most current date in the resulting {@link BCInsights}.
     * @param period a value from {@link com.valtenor.sdk.BCInsights.BCInsightsPeriod}.
     * @param duration long representing the number of {@link BCInsights.BCInsightsPeriod}
     * @param callback BCBeaconCallback
     */
    public void getBeaconInsightsForEndDate(final Date endDate, final BCInsights.BCInsightsPeriod period, final long duration,
                                            final BCBeaconCallback callback) {
        // The date, period and duration are stored before the request starts, because the success
        // handler reads these fields rather than the request. A later insights call on the same
        // object replaces them.
        mBeaconCallback = callback;
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        final ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS);
        // For an id of "abc" the path is "beacons/abc/insights"; a null id is concatenated as the
        // text "null".
        String idString = "beacons/" + id + "/insights";
        request.setIdentifier(idString);

        // Each query value is sent as a string: the date goes through BCDateFormatter, the period
        // enum is turned into its integer code, and the duration is written in decimal, so a
        // duration of 7 becomes "7".
        String endDateString = BCDateFormatter.format(endDate);
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        // The device's UTC offset is sent as "offset" so that the server can place the period
        // boundaries in local time.
        String utcOffset = BCTimeZoneUtils.getUtcOffset();

        final Map<String, String> queryString = new HashMap<String, String>();
        queryString.put("endDate", endDateString);
        queryString.put("period", periodString);
        queryString.put("duration", durationString);
        queryString.put("offset", utcOffset);

        request.setParameters(queryString);

        // The wrapper restores this caller into mBeaconCallback when the result arrives, even if
        // another request has changed the slot in the meantime.
        request.execute(operationCallbackFor(callback));
    }

    /**
     * Move a BCBeacon to a new BCTeam.
     *
     * @param team BCTeam
     * @param site BCSite
     * @param keepCategories boolean indicating whether to keep categories
     * @param callback BCBeaconCallback
     */
    public void moveBeaconToTeam(final BCTeam team, final BCSite site, final boolean keepCategories,
                                 final BCBeaconCallback callback) {
        // The move body is built as a map and not by hand, so that Gson can serialize the list and
        // number values.
        mBeaconCallback = callback;
        Map<String, Object> moveBeaconMap = new HashMap<>();
        moveBeaconMap.put("teamID", team.getTeamID());
        moveBeaconMap.put("siteID", site.getSiteID());
        // The API takes a list of beacon ids, so this beacon's id is wrapped as a one-element
        // list.
        moveBeaconMap.put("beaconIDs", Arrays.asList(getBeaconID()));
        // The flag is sent as the number 1 or 0, not as a JSON boolean.
        moveBeaconMap.put("keepCategories", keepCategories ? 1 : 0);

        try {
            // The map goes to a JSON string through Gson and is then parsed into the JSONObject
            // that setBody expects. For team "t1", site "s1" and beacon "b1" the body holds teamID
            // "t1", siteID "s1", beaconIDs ["b1"] and keepCategories 1.
            String jsonString = GsonProvider.getGson().toJson(moveBeaconMap);
            Logger.Printer.verbose(TAG, "moveBeaconToTeam map: %s", jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            // The move is sent through a CreateTeamOperation with the MOVE_BEACON type to the
            // "beacontransfer" path. Its success is reported in mOperationCallback as
            // onDidRefreshBeacon.
            final CreateTeamOperation moveBeaconOperation = new CreateTeamOperation();
            moveBeaconOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON);
            moveBeaconOperation.setIdentifier("beacontransfer");
            moveBeaconOperation.setBody(jsonObject);
            moveBeaconOperation.execute(operationCallbackFor(callback), null);
        } catch (JSONException e) {
            // When the JSON cannot be parsed, the error is only logged: no operation is executed
            // and the callback is not called.
            Logger.Printer.error(TAG, e.toString());
        }
    }

    /**
     * Update attributes of a BCBeacon.
     *
     * @param beacon BCBeacon
     * @param callback BCBeaconCallback
     */
    public void updateBeacon(BCBeaconApi beacon, BCBeaconCallback callback) {
        mBeaconCallback = callback;

        try {
            // The given object is serialized with the BCBeaconInternal type adapter, so its
            // fields, including any just set by switchToTeam, form the PUT payload.
            String json = GsonProvider.getGson().toJson(beacon, BCBeaconInternal.class);
            JSONObject jsonObject = new JSONObject(json);
            PutObjectsOperation putObjectsOperation = new PutObjectsOperation();
            putObjectsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON);
            // The path is built from this object's id, not from the id of the beacon argument.
            putObjectsOperation.setIdentifier("beacons/" + id);
            putObjectsOperation.setPayload(jsonObject);
            // On success the UPDATE_BEACON branch of mOperationCallback calls onDidUpdateBeacon.
            putObjectsOperation.execute(operationCallbackFor(callback));

        } catch (JSONException e) {
            Logger.Printer.error(TAG, e.toString());
        }
    }

    /**
     * Move this BCBeacon to the given BCTeam and BCSite.
     * If keepCategories is true, the BCBeaconInternal's current categories will be moved to existing or new
     * BCCategorys on the new team; built-in categories are kept as they are. Otherwise all categories
     * will be removed from the BCBeaconInternal.
     *
     * Note: This only calls the Cloud API to modify the BCBeaconInternal's attributes.
     *
     * @param team BCTeam team to move to
     * @param site BCSite site to move to
     * @param keepCategories boolean whether or not to keep categories
     * @param callback BCBeaconCallback to call on successful call to Cloud API.
     */
    public void switchToTeam(final BCTeam team, final BCSiteInternal site, 
                             final boolean keepCategories, final BCBeaconCallback callback) {
        // Looks up the current team and site before any field changes, so that the second
        // switchToTeam overload can later remove the beacon from them.
        mBeaconCallback = callback;

        // The current team comes from the logged-in person's cache; it is null if this team is not
        // cached.
        final BCTeam currentTeam = ServiceLocator.getInstance().getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(teamID);
        // The current site is only looked up when siteID is non-empty and the current team was
        // found; otherwise it is null.
        final BCSiteInternal currentSite = siteID != null && siteID.length() > 0 && currentTeam != null ? currentTeam.getCachedSiteWithSiteID(siteID) : null;

        // Categories are carried over only when asked and when the beacon has at least one. In
        // every other case the move sends null categories, which clears them, and the current
        // array is passed as the previous categories.
        if (keepCategories && categories != null && categories.length > 0) {
            // The team's categories are loaded first so that each of this beacon's categories can
            // be matched to an existing one on the target team.
            team.getCategories(true, new EmptyTeamCallback() {
                @Override
                public void onDidLoadCategories(List<BCCategory> categories) {
                    final List<BCCategory> matchingCategories = new ArrayList<>();
                    final List<BCCategory> createCategories = new ArrayList<>();

                    // BCBeaconApi.this.categories is the beacon's own array, while the parameter
                    // named categories is the list loaded from the target team.
                    for (final BCCategory myCategory : BCBeaconApi.this.categories) {
                        // Built-in VALTENOR categories are not matched or created; they go
                        // straight into the kept list.
                        if (myCategory.getCategoryType() != BCCategory.BCCategoryType.BC_CATEGORY_TYPE_VALTENOR) {
                            BCCategory matchingCategory = null;

                            for (final BCCategory teamCategory : categories) {
                                // A match needs the same category type and a name equal without
                                // regard to case, so "Lobby" on the beacon matches "lobby" on the
                                // team. The first such team category wins.
                                if (teamCategory.getCategoryType() == myCategory.getCategoryType() &&
                                        teamCategory.getName().equalsIgnoreCase(myCategory.getName())) {
                                    matchingCategory = teamCategory;
                                    break;
                                }
                            }

                            if (matchingCategory != null) {
                                matchingCategories.add(matchingCategory);
                            } else {
                                // With no match, a new category is prepared with the same type id
                                // and name, owned by the target team; it is created remotely
                                // further down.
                                BCCategory createCategory = new BCCategory();
                                createCategory.setCategoryTypeID(myCategory.getCategoryTypeID());
                                createCategory.setName(myCategory.getName());
                                createCategory.setTeamID(team.getTeamID());
                                createCategories.add(createCategory);
                            }
                        } else {
                            matchingCategories.add(myCategory);
                        }
                    }

                    // When every category matched or was built-in, the move goes ahead at once
                    // with the kept list.
                    if (createCategories.size() <= 0) {
                        switchToTeam(team, site, matchingCategories.toArray(new BCCategory[matchingCategories.size()]),
                                currentTeam, currentSite, BCBeaconApi.this.categories, callback);
                    } else {
                        // Otherwise the missing categories are created on the target team in one
                        // call, and the created ones are appended to the matches before the move.
                        team.createCategories(createCategories, new EmptyTeamCallback() {
                            @Override
                            public void onDidCreateCategories(List<BCCategory> categories) {
                                matchingCategories.addAll(categories);
                                switchToTeam(team, site, matchingCategories.toArray(new BCCategory[matchingCategories.size()]),
                                        currentTeam, currentSite, BCBeaconApi.this.categories, callback);
                            }

                            @Override
                            public void onDidFailWithError(BCError error) {
                                // A failure to create categories goes to the caller, and the
                                // beacon's fields are left as they were, since nothing has been
                                // assigned yet.
                                callback.onDidFailWithError(error);
                            }
                        });
                    }
                }

                @Override
                public void onDidFailWithError(BCError error) {
                    mBeaconCallback.onDidFailWithError(error);
                }
            });
        } else {
            // Reached when categories are not kept or the beacon has none. Passing null categories
            // sends the beacon with no categories, and the old array becomes previousCategories so
            // that it is removed from the old team.
            switchToTeam(team, site, null, currentTeam, currentSite, categories, callback);
        }
    }

    /**
     * Move this BCBeacon to the given BCTeam and BCSite with the given categories.
     *
     * Note: This only calls the Cloud API to modify the BCBeaconInternal's attributes.
     *
     * @param team BCTeam team to move to
     * @param site BCSite site to move to
     * @param categories BCCategory[] categories to set
     * @param currentTeam BCTeam current team
     * @param currentSite BCSite current site
     * @param previousCategories BCCategory[] previous categories
     * @param callback BCBeaconCallback to call on successful call to Cloud API.
     */
    public void switchToTeam(final BCTeam team, final BCSiteInternal site, final BCCategory[] categories,
                         final BCTeam currentTeam, final BCSiteInternal currentSite,
                         final BCCategory[] previousCategories, final BCBeaconCallback callback) {
        // Saves the current team, site, site name and categories before overwriting them.
        // updateBeacon serializes this object, so the new values must be in the fields when it
        // runs, and the saved ones are restored if the request fails.
        mBeaconCallback = callback;
        final String oldTeamID = teamID;
        final String oldSiteID = siteID;
        final String oldSiteName = siteName;
        final BCCategory[] oldCategories = this.categories;
        // A null team or site clears the matching id; siteName follows the site and is cleared
        // with it.
        teamID = team != null ? team.getTeamID() : null;
        siteID = site != null ? site.getSiteID() : null;
        siteName = site != null ? site.getName() : null;
        this.categories = categories;

        // An EmptyBeaconCallback is used so that only the update result and the failure need
        // handling here.
        updateBeacon(this, new EmptyBeaconCallback() {

            @Override
            public void onDidUpdateBeacon() {
                // The follow-up cache work runs only when the new team id is non-empty; a move to
                // no team skips all of it.
                if (teamID != null && teamID.length() > 0) {
                    // The destination team is looked up again in the logged-in person's cache by
                    // the team id just set.
                    BCTeam loadedTeam = ServiceLocator.getInstance().getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(teamID);

                    if (loadedTeam != null) {
                        // The cached destination team reloads this beacon; only after that does
                        // the caller hear of success.
                        loadedTeam.refreshBeacon((BCBeaconInternal) BCBeaconApi.this, new EmptyTeamCallback() {
                            @Override
                            public void onDidUpdateTeam() {
                                // Here categories is this overload's parameter, the new set, and
                                // each of them is added to the destination team object passed in.
                                if (categories != null) {
                                    for (BCCategory category : categories) {
                                        team.addCategory(category);
                                    }
                                }

                                if (callback != null) {
                                    callback.onDidUpdateBeacon();
                                }
                            }

                            @Override
                            public void onDidFailWithError(BCError error) {
                                if (callback != null) {
                                    callback.onDidFailWithError(error);
                                }
                            }
                        });
                    } else if (callback != null) {
                        // When the destination team is not cached, success is reported at once
                        // without a refresh.
                        callback.onDidUpdateBeacon();
                    }

                    // These removals run right after the refresh starts, without waiting for it.
                    // The old team drops the previous categories and this beacon's region, and the
                    // old site drops the beacon.
                    if (currentTeam != null && previousCategories != null) {
                        for (BCCategory category : previousCategories) {
                            currentTeam.removeCategory(category);
                        }
                    }

                    if (currentTeam != null) {
                        currentTeam.removeBeaconRegionWithBeaconId((BCBeaconInternal) BCBeaconApi.this);
                    }

                    if (currentSite != null) {
                        currentSite.removeBeacon(BCBeaconApi.this);
                    }
                }
            }

            @Override
            public void onDidFailWithError(BCError error) {
                // The move failed, so the fields set for the request get their old values back.
                teamID = oldTeamID;
                siteID = oldSiteID;
                siteName = oldSiteName;
                BCBeaconApi.this.categories = oldCategories;
                if (callback != null) {
                    callback.onDidFailWithError(error);
                }
            }
        });
    }

    /**
     * Get the BCPaginator for the cloud api beacons/:beacon_id/versions endpoint
     *
     * @return BCPaginator
     */
    public BCPaginator getBeaconVersionPaginator() {
        // Only builds the paginator for the versions path and sends no request itself; for id
        // "abc" the path is "beacons/abc/versions".
        String identifier = String.format("beacons/%s/versions", id);
        return new BCPaginator(identifier);

    }

    /**
     * Load a single BCBeaconVersion for the chosen id
     * @param beaconVersionNumber Integer beacon version number
     * @param callback BCBeaconCallback called on error or success
     */
    public void getBeaconVersion(final Integer beaconVersionNumber, BCBeaconCallback callback) {
        mBeaconCallback = callback;

        final ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION);
        // The version number is concatenated into the path, so version 3 of beacon "abc" gives
        // "beacons/abc/versions/3".
        request.setIdentifier("beacons/" + id + "/versions/" + beaconVersionNumber);

        request.execute(operationCallbackFor(callback));
    }

    /**
     * Load the latest beacon version for the device.
     * @param callback BCBeaconCallback called on error or success
     */
    public void getLatestBeaconVersion(BCBeaconCallback callback) {
        mBeaconCallback = callback;
        final ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        // The literal segment "latest" takes the place of a version number.
        request.setIdentifier("beacons/" + id + "/versions/latest");
        request.execute(operationCallbackFor(callback));
    }

    /**
     * Load the latest beacon settings for this beacon.
     *
     * @param callback called on error or success
     */
    public void getLatestBeaconSettings(BCBeaconCallback callback) {
        mBeaconCallback = callback;
        final ApiRequest request = new ApiRequest();
        // This request uses the GET_LATEST_BEACON_VERSION type, so its result arrives through
        // onDidGetLatestBeaconVersion and is read from the same bundle key as a version.
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        // Only the path differs from getLatestBeaconVersion: it ends in "/settings".
        request.setIdentifier("beacons/" + id + "/versions/latest/settings");
        request.execute(operationCallbackFor(callback));
    }

    /**
     * Confirm that the beacon version has been set
     * @param beaconVersionNumber the beacon version number
     * @param callback called on error or success
     */
    public void confirmBeaconVersion(Integer beaconVersionNumber, BCBeaconCallback callback) {
        mBeaconCallback = callback;
        PutObjectsOperation putObjectsOperation = new PutObjectsOperation();
        putObjectsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        // For beacon "abc" and version 3 the path is "beacons/abc/versions/3/confirm".
        putObjectsOperation.setIdentifier("beacons/" + id + "/versions/" + beaconVersionNumber + "/confirm");
        // The confirmation carries no data, so an empty JSON object is sent as the PUT payload.
        putObjectsOperation.setPayload(new JSONObject());
        putObjectsOperation.execute(operationCallbackFor(callback));
    }

    /**
     * Confirm the beacon update with the beacon's status data
     *
     * @param statusData the status data reported by the beacon
     * @param callback called on error or success
     */
    public void confirmBeaconUpdateWithStatusData(byte[] statusData, BCBeaconCallback callback) {

        mBeaconCallback = callback;
        // NO_WRAP keeps the Base64 text on one line, so that no line breaks end up in the query
        // string.
        String base64 = Base64.encodeToString(statusData, Base64.NO_WRAP);

        // Characters such as "+", "/" and "=" in the Base64 text are percent-encoded for the
        // query. The bytes 0xFB 0xFF encode to "+/8=" and are sent as "%2B%2F8%3D".
        String identifier = String.format("beacons/%s/versions/confirm?status=%s", id, Uri.encode(base64));

        PutObjectsOperation putObjectsOperation = new PutObjectsOperation();
        putObjectsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        putObjectsOperation.setIdentifier(identifier);
        putObjectsOperation.setPayload(new JSONObject());
        putObjectsOperation.execute(operationCallbackFor(callback));
    }

    /**
     * Reload this beacon from the Cloud API and hand it to the beacon manager.
     * @param bcCallback called on error or success
     */
    public void refreshBeacon(BCBeaconCallback bcCallback) {
        // On success the beacon in the result is passed to the beacon manager before
        // onDidRefreshBeacon is called.
        mBeaconCallback = bcCallback;
        final ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        request.setIdentifier("beacons/" + id);
        request.execute(operationCallbackFor(bcCallback));
    }

    /**
     * Get the latest state for this Beacon from the Cloud API
     * @param callback BCBeaconCallback to handle the return value from the request
     */
    public void getLatestBeacon(final BCBeaconCallback callback) {
        mBeaconCallback = callback;
        final ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON);
        // Uses the same path as refreshBeacon, but adds version=latest and a type whose result
        // goes only to the caller.
        request.setIdentifier("beacons/" + id);

        Map<String, String> params = new HashMap<>();
        params.put("version", "latest");
        request.setParameters(params);

        request.execute(operationCallbackFor(callback));
    }

    /**
     * Get the BCBeaconRegions of the team of this beacon
     * @param bcBeaconCallback called on error or success
     */
    public void getBeaconRegionsInTeamFromApi(BCBeaconCallback bcBeaconCallback) {
        mBeaconCallback = bcBeaconCallback;
        final ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM);
        // The path uses the team id, not the beacon id, so it lists regions for the whole team
        // this beacon belongs to.
        request.setIdentifier("teams/" + getTeamID() + "/beaconRegions");
        request.execute(operationCallbackFor(bcBeaconCallback));
    }

    /**
     * Get the BCBeaconModes for this Beacon
     * @param callback called on error or success
     * @param queryParams optional query parameters to use on call
     */
    public void getBeaconModesFromApi(BCBeaconCallback callback, Map<String, String> queryParams) {
        mBeaconCallback = callback;
        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON);
        request.setIdentifier("beacons/" + id + "/beaconModes");
        // A null map leaves the request without query parameters; a given map is passed as is.
        if (queryParams != null) {
            request.setParameters(queryParams);
        }
        request.execute(operationCallbackFor(callback));
    }

    /**
     * Get the BCBeaconLoudnesses for the beacon
     * @param callback called on error or success
     * @param queryParams optional query parameters to use on call
     */
    public void getBeaconLoudnessesFromApi(BCBeaconCallback callback, Map<String, String> queryParams) {
        mBeaconCallback = callback;
        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON);
        // Same pattern as getBeaconModesFromApi, with the loudnesses path and result type.
        request.setIdentifier("beacons/" + id + "/beaconLoudnesses");
        if (queryParams != null) {
            request.setParameters(queryParams);
        }
        request.execute(operationCallbackFor(callback));
    }

    /**
     * Get the BCTargetSpeed's for the beacon
     * @param callback called on error or success
     * @param queryParms optional query parameters to use on call
     */
    public void getBeaconTargetSpeedsFromApi(BCBeaconCallback callback, Map<String, String> queryParms) {
        mBeaconCallback = callback;
        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON);
        // Same pattern again, for the "targetspeeds" path.
        request.setIdentifier("beacons/" + id + "/targetspeeds");
        if (queryParms != null) {
            request.setParameters(queryParms);
        }
        request.execute(operationCallbackFor(callback));
    }

    /**
     * Each wrapper captures one caller. Because mOperationCallback reads the shared slot, the
     * assignment has to come before the delegate call in each of the three methods.
     */
    private OperationCallback operationCallbackFor(final BCBeaconCallback callback) {
        return new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle bundle) {
                mBeaconCallback = callback;
                mOperationCallback.onOperationSuccess(operation, bundle);
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {
                mBeaconCallback = callback;
                mOperationCallback.onOperationProgress(operation, bundle);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                mBeaconCallback = callback;
                mOperationCallback.onOperationError(operation, error);
            }
        };
    }

    /**
     * Shared handler that turns operation events into BCBeaconCallback calls on whatever caller is
     * in the slot. Each branch checks the slot for null first, because a request may have been
     * started with a null callback.
     */
    protected OperationCallback mOperationCallback = new OperationCallback() {

        // Progress events are ignored, so none of these requests reports progress to its caller.
        @Override
        public void onOperationProgress(BCOperation operation, Bundle resultData) {
            //not used
        }

        // Every failed operation, whatever its type, is reported the same way, through
        // onDidFailWithError.
        @Override
        public void onOperationError(BCOperation operation, BCError error) {
            if (mBeaconCallback != null) {
                mBeaconCallback.onDidFailWithError(error);
            }
        }

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle optionalData) {
            // The success branch is chosen by operation type. Both confirm methods share one type,
            // and so do the latest-version and latest-settings requests, so their results arrive
            // through the same callback method.
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidUpdateBeacon();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {
                // The parsed insights are stamped with the stored end date, period and duration.
                // These come from the latest insights call on this object, not necessarily from
                // the request that produced this result.
                final BCBeaconInsights beaconInsights = optionalData.getParcelable("ValteNorSDK_BEACON_INSIGHTS");
                if (mEndDate != null) {
                    beaconInsights.setEndDate(mEndDate);
                }
                if (mPeriod != null) {
                    beaconInsights.setPeriod(mPeriod);
                }
                if (mDuration != null) {
                    beaconInsights.setDuration(mDuration);
                }
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidLoadBeaconInsights(beaconInsights);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION) {
                // The single-version and latest-version branches both read the
                // "EXTRA_BEACON_VERSION" key; they differ only in the callback method they call.
                final BCBeaconVersion beaconVersionDO = optionalData.getParcelable("EXTRA_BEACON_VERSION");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconVersion(beaconVersionDO);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION) {
                final BCBeaconVersion beaconVersion = optionalData.getParcelable("EXTRA_BEACON_VERSION");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetLatestBeaconVersion(beaconVersion);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidConfirmBeaconVersion();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID) {
                // The callback is called only if the bundle holds a beacon; with no beacon,
                // neither the manager nor the caller hears of the result.
                final BCBeaconInternal beacon = optionalData.getParcelable("ValteNorSDK_BEACON");
                if (beacon != null) {
                    BeaconManagerInternal beaconManagerInternal = ServiceLocator.getInstance().getBeaconManagerInternal();
                    BeaconStatusInfo beaconStatusInfo = new BeaconStatusInfo();
                    beaconStatusInfo.setHttpStatusCode(200);
                    // The refreshed beacon is handed to the beacon manager as a sync result that
                    // is not the app's whole latest set, before the caller is notified.
                    beaconStatusInfo.setBeacons(Arrays.asList(beacon));
                    beaconStatusInfo.setIncludingLatestForApp(false);
                    beaconManagerInternal.onSyncResult(beaconStatusInfo);

                    if (mBeaconCallback != null) {
                        mBeaconCallback.onDidRefreshBeacon();
                    }
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidRefreshBeacon();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON) {
                // Unlike the refresh branch, the beacon is not passed to the beacon manager, and
                // it is passed on even when the bundle has none.
                BCBeaconInternal beacon = optionalData.getParcelable("ValteNorSDK_BEACON");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetLatestBeacon(beacon);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON) {
                // The array read from the bundle is cast to the typed array that the callback
                // expects; the loudness, target-speed and region branches below do the same with
                // their own keys.
                BCBeaconMode[] beaconModes = (BCBeaconMode[])optionalData.getParcelableArray("ValteNorSDK_BEACON_MODES");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconModes(beaconModes);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON) {
                BCBeaconLoudness[] beaconLoudnesses = (BCBeaconLoudness[])optionalData.getParcelableArray("ValteNorSDK_BEACON_LOUDNESSES");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconLoudnesses(beaconLoudnesses);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON) {
                BCTargetSpeed[] beaconTargetSpeeds = (BCTargetSpeed[])optionalData.getParcelableArray("ValteNorSDK_TARGET_SPEEDS");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetTargetSpeeds(beaconTargetSpeeds);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM) {
                BCBeaconRegion[] beaconRegions = (BCBeaconRegion[])optionalData.getParcelableArray("ValteNorSDK_BEACON_REGIONS");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconRegions(beaconRegions);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE) {
                FirmwareFile beaconFirmware = (FirmwareFile)optionalData.getParcelable("ValteNorSDK_BEACON_FIRMWARE");
            }
        }
    };

    /**
     * BCBeaconCallback with every method empty, so that a caller overrides only the events it
     * needs; switchToTeam uses it for its internal updateBeacon call.
     */
    class EmptyBeaconCallback implements BCBeaconCallback {

        @Override
        public void onDidConfirmBeaconVersion() {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] bcBeaconLoudnesses) {
        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] bcBeaconModes) {
        }

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] bcBeaconRegions) {
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {
        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] bcTargetSpeeds) {
        }


        @Override
        public void onDidGetLatestBeacon(BCBeacon bcBeacon) {
        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion latestBeaconVersion) {
        }

        @Override
        public void onDidRefreshBeacon() {
        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {
        }

        @Override
        public void onDidUpdateBeacon() {
        }
    }

    /**
     * BCTeamCallback with every method empty, used by switchToTeam to override only the
     * category-load, category-create, team-update and failure events it needs.
     */
    private class EmptyTeamCallback implements BCTeamCallback {

        @Override
        public void onDidCreateApp(BCApp app) {
        }

        @Override
        public void onDidCreateCategories(List<BCCategory> categories) {
        }

        @Override
        public void onDidCreateCategory(BCCategory category) {
        }

        @Override
        public void onDidCreateSite(BCSite site) {
        }

        @Override
        public void onDidDeleteApp() {
        }

        @Override
        public void onDidDeleteCategory() {
        }

        @Override
        public void onDidDeleteSite() {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onDidLoadAlerts(List<BCAlert> alerts) {
        }

        @Override
        public void onDidLoadApps(List<BCApp> apps) {
        }

        @Override
        public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions) {
        }

        @Override
        public void onDidLoadBeacons(List<BCBeacon> beacons) {
        }

        @Override
        public void onDidLoadCategories(List<BCCategory> categories) {
        }

        @Override
        public void onDidLoadSites(List<BCSite> sites) {
        }

        @Override
        public void onDidLoadTeamInsights(BCTeamInsights teamInsights) {
        }

        @Override
        public void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites) {
        }

        @Override
        public void onDidLoadTeammates(List<BCPerson> people) {
        }

        @Override
        public void onDidSendTeamInvite(BCTeamInvite teamInvite) {
        }

        @Override
        public void onDidUpdateTeam() {
        }
    }
}
