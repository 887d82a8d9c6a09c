/*
 * Runs team-scoped Cloud API requests for apps, teammates, sites, categories, beacons, invites,
 * alerts and insights, and keeps a cache and a load time for most kinds. Each public request
 * method stores the caller's callback in mTeamCallback, builds an operation with a type and a
 * path, and executes it with a wrapper from operationCallbackFor. Results come back through
 * mOperationCallback, which branches on the operation type, updates the matching cache, count or
 * timestamp, and then calls the callback. The get methods answer from the cache when useCache is
 * true and StaleDateChecker does not report the timestamp as stale. Sites and beacons are kept in
 * the site manager and beacon manager from ServiceLocator and filtered by team ID; this class
 * keeps only their counts and load times.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.valtenor.sdk.BCInsights.BCInsightsPeriod;
import com.valtenor.sdk.BCOperation.BCOperationType;

import static com.valtenor.sdk.BCOperation.BCOperationType.*;

/**
 * {@code BCTeamApi} provides an interface to perform team management operations such as: retrieving
 * apps and sites, and creating apps, sites, and categories. </br> Operations will generally
 * require a {@link BCTeamCallback} objects.
 * <p/>
 */

public class BCTeamApi {
    /**
     * Log tag used when a JSON body cannot be built or a created site cannot be cached.
     */
    protected static final String TAG = "BCTeamApi";
    /**
     * Team ID. It is written into every created app, site, category and invite, and it forms paths
     * such as "teams/" + id + "/apps". Set it through setTeamID before making any request.
     */
    protected String id;

    /**
     * Raised by one on each create-site success and lowered by one on each delete-site progress
     * event; its starting value comes only from setSiteCount.
     */
    protected Integer siteCount;
    /**
     * Filled from the last GET_APPS response; mCachedAppsAt records when that happened.
     */
    protected BCApp[] mCachedApps;
    /**
     * Collects the categories created in the current createCategories batch. Each createCategories
     * call replaces it with a new list, so responses from an earlier batch are not counted in the
     * new one.
     */
    private List<BCCategory> mCreatedCategories;
    /**
     * Set to the current time when apps load, and set to null after an app is created or deleted.
     * The cached array itself is left as it was.
     */
    protected Date mCachedAppsAt;
    protected BCPerson[] mCachedTeammates;
    protected Date mCachedTeammatesAt;
    protected Date mCachedSitesAt;
    protected BCBeaconRegion[] mCachedBeaconRegions;
    protected Date mCachedBeaconRegionsAt;
    protected BCCategory[] mCachedCategories;
    protected Date mCachedCategoriesAt;
    /**
     * Number of team sites in the last GET_SITES response. hasSitesCacheExpired compares it with
     * the site manager's current count for this team.
     */
    protected Integer mNumberOfSitesCached = 0;
    /**
     * Number of team beacons in the last GET_BEACONS response, compared with the beacon manager's
     * count in hasBeaconsCacheExpired.
     */
    protected Integer mNumberOfBeaconsCached;
    protected Date mCachedBeaconsAt;
    protected BCTeamInvite[] mCachedTeamInvites;
    protected Date mCachedTeamInvitesAt;
    /**
     * Callback that the shared handler reports to. Each request method sets it, and each request's
     * wrapper sets it again just before delivery, so the last value written wins.
     */
    private transient BCTeamCallback mTeamCallback;
    /**
     * The end date, period and duration from the last getTeamInsightsForEndDate call. They are
     * copied onto the insights object that comes back.
     */
    private Date mEndDate;
    private BCInsightsPeriod mPeriod;
    private Long mDuration;

    /**
     * Binds one request to its own callback. Every event first writes that callback into
     * mTeamCallback and then passes the event to the shared handler. If it did not, a response
     * would go to whichever callback was stored last by any other request.
     */
    private OperationCallback operationCallbackFor(final BCTeamCallback callback) {
        return new OperationCallback() {

            // The assignment must come before the delegation, because the shared handler reads
            // mTeamCallback to decide whom to notify.
            @Override
            public void onOperationSuccess(BCOperation operation, Bundle bundle) {
                mTeamCallback = callback;
                mOperationCallback.onOperationSuccess(operation, bundle);
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {
                mTeamCallback = callback;
                mOperationCallback.onOperationProgress(operation, bundle);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                mTeamCallback = callback;
                mOperationCallback.onOperationError(operation, error);
            }
        };
    }

    /**
     * One callback object serves every request and branches on the operation type. Each request's
     * wrapper from operationCallbackFor stores that request's callback in mTeamCallback just before
     * delivery.
     */
    private OperationCallback mOperationCallback = new OperationCallback() {

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle data) {

            // One branch for each operation type. A type with no branch here is ignored and no
            // callback fires.
            if (operation.getType() == BC_OPERATION_TYPE_UPDATE_TEAM) {
                if (mTeamCallback != null) {
                    mTeamCallback.onDidUpdateTeam();
                }

            } else if (operation.getType() == BC_OPERATION_TYPE_CREATE_APP) {

                // The created app is not added to mCachedApps. Only the timestamp is cleared, so
                // the cached list does not include the new app.
                BCAppInternal app = data.getParcelable("ValteNorSDK_APP");

                mCachedAppsAt = null;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidCreateApp(app);
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_GET_APPS) {

                List<BCAppInternal> apps = data.getParcelableArrayList("ValteNorSDK_APPS");
                // Copies the list into an array. getCachedApps later wraps this array again for
                // the callback.
                mCachedApps = apps.toArray(new BCAppInternal[apps.size()]);
                mCachedAppsAt = new Date();
                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadApps(getCachedApps());
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_GET_TEAMMATES) {

                List<BCPerson> teammates = data.getParcelableArrayList("ValteNorSDK_TEAMMATES");
                mCachedTeammates = teammates.toArray(new BCPerson[teammates.size()]);
                mCachedTeammatesAt = new Date();
                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadTeammates(getCachedTeammates());
                }

            } else if (operation.getType() == BC_OPERATION_TYPE_CREATE_SITE) {

                // The site is handed to the site manager. Any exception there is logged, and the
                // count update and the callback still run.
                BCSiteInternal site = data.getParcelable("ValteNorSDK_SITE");

                try {
                    SiteManager siteManager = ServiceLocator.getInstance().getSiteManager();
                    siteManager.cacheSite(site);
                } catch (Exception e) {
                    Logger.Printer.error(TAG, e.toString());
                }

                siteCount++;
                if (mTeamCallback != null) {
                    mTeamCallback.onDidCreateSite(site);
                }

            } else if (operation.getType() == BC_OPERATION_TYPE_GET_SITES) {

                // A null list leaves every cache field unchanged and fires no callback.
                List<BCSiteInternal> sites = data.getParcelableArrayList("ValteNorSDK_SITES");
                if (sites != null) {
                    SiteManager siteManager = ServiceLocator.getInstance().getSiteManager();
                    // The list is wrapped in a sync result marked HTTP 200, so the site manager
                    // takes it in the same way as a sync response.
                    BCSiteSyncResult result = new BCSiteSyncResult();
                    result.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    result.setSites(sites);
                    siteManager.cacheSitesFromSyncResult(result);
                    // The stored count is the size of the fetched list. A later change in the site
                    // manager's count for this team makes hasSitesCacheExpired return true.
                    mNumberOfSitesCached = sites != null ? sites.size() : 0;
                    mCachedSitesAt = new Date();
                    if (mTeamCallback != null) {
                        mTeamCallback.onDidLoadSites((List) sites);
                    }
                }

            } else if (operation.getType() == BC_OPERATION_TYPE_CREATE_CATEGORY) {

                BCCategory category = data.getParcelable("ValteNorSDK_CATEGORY");

                mCachedCategoriesAt = null;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidCreateCategory(category);
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                // Batch creation sends one request per category, and each success adds one entry
                // here. The callback fires only when the number of responses equals the size of
                // the list carried in the shared extras. For three categories, the first two
                // responses stay silent and the third reports the whole batch.
                List<BCCategory> requestedCategories = data.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                // Each response carries the created category plus the shared extras from
                // createCategories, which hold the full requested list.
                BCCategory category = data.getParcelable("ValteNorSDK_CATEGORY");

                mCachedCategoriesAt = null;
                mCreatedCategories.add(category);

                if (mCreatedCategories.size() == requestedCategories.size()) {
                    if (mTeamCallback != null) {
                        mTeamCallback.onDidCreateCategories(mCreatedCategories);
                    }
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_GET_CATEGORIES) {

                List<BCCategory> categories = data.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                mCachedCategories = categories.toArray(new BCCategory[categories.size()]);
                mCachedCategoriesAt = new Date();

                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadCategories(getCachedCategories());
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_GET_BEACONS) {

                // As with sites, a null list does nothing, and otherwise the beacons go to the
                // beacon manager as a sync result marked HTTP 200.
                List<BCBeaconInternal> beacons = data.getParcelableArrayList("ValteNorSDK_BEACONS");
                if (beacons != null) {
                    BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManagerInternal();
                    BeaconStatusInfo syncResult = new BeaconStatusInfo();
                    syncResult.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    syncResult.setBeacons(beacons);
                    beaconManager.onSyncResult(syncResult);
                    mNumberOfBeaconsCached = beacons != null ? beacons.size() : 0;
                    mCachedBeaconsAt = new Date();
                    if (mTeamCallback != null) {
                        // The callback gets the beacon manager's team-filtered beacons, not the
                        // raw response list.
                        mTeamCallback.onDidLoadBeacons((List) getCachedBeacons());
                    }
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_GET_TEAM_INVITES) {

                List<BCTeamInvite> teamInvites = data.getParcelableArrayList("ValteNorSDK_TEAM_INVITES");
                mCachedTeamInvites = teamInvites.toArray(new BCTeamInvite[teamInvites.size()]);
                mCachedTeamInvitesAt = new Date();

                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
                }

            } else if (operation.getType() == BC_OPERATION_TYPE_SEND_TEAM_INVITE) {
                // Sending an invite clears both the invites timestamp and the teammates timestamp,
                // but it does not change either cached array.
                BCTeamInvite teamInvite = data.getParcelable("ValteNorSDK_TEAM_INVITE");
                mCachedTeamInvitesAt = null;
                mCachedTeammatesAt = null;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidSendTeamInvite(teamInvite);
                }

            } else if (operation.getType() == BC_OPERATION_TYPE_GET_ALERTS) {
                // Alerts are passed straight to the callback and not cached.
                ArrayList alerts = data.getParcelableArrayList("ValteNorSDK_ALERTS");

                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadAlerts(alerts);
                }
            } else if (operation.getType() == BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {
                BCTeamInsights insights = data.getParcelable("ValteNorSDK_TEAM_INSIGHTS");

                // Only the non-null request values are copied onto the insights. mDuration is
                // boxed from a long, so after any insights call it is never null. With overlapping
                // insights requests, both results get the values of the latest call.
                if (mEndDate != null) {
                    insights.setEndDate(mEndDate);
                }

                if (mPeriod != null) {
                    insights.setPeriod(mPeriod);
                }

                if (mDuration != null) {
                    insights.setDuration(mDuration);
                }

                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadTeamInsights(insights);
                }
            }
        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle data) {

            // The delete type is read from the bundle key "ValteNorSDK_OPERATION_TYPE", not from
            // operation.getType(). Types other than the three delete types are ignored.
            BCOperationType operationType = (BCOperationType) data.getSerializable("ValteNorSDK_OPERATION_TYPE");

            if (operationType == BC_OPERATION_TYPE_DELETE_APP) {

                mCachedAppsAt = null;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidDeleteApp();
                }

            } else if (operationType == BC_OPERATION_TYPE_DELETE_SITE) {

                // The site comes from the extras that deleteSite attached, and it is removed from
                // the site manager.
                BCSiteInternal site = data.getParcelable("ValteNorSDK_SITE");
                ServiceLocator.getInstance().getSiteManager().removeSite(site);
                siteCount--;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidDeleteSite();
                }
            } else if (operationType == BC_OPERATION_TYPE_DELETE_CATEGORY) {
                mCachedCategoriesAt = null;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidDeleteCategory();
                }
            }
        }

        @Override
        public void onOperationError(BCOperation operation, BCError error) {
            // Errors from every operation type go to the same callback method.
            if (mTeamCallback != null) {
                mTeamCallback.onDidFailWithError(error);
            }
        }
    };

    public String getTeamID() {
        return this.id;
    }

    public void setTeamID(String value) {
        this.id = value;
    }

    /**
     * Returns the count kept by setSiteCount and the create and delete site handlers, not the size
     * of the site cache.
     */
    public Integer getSiteCount() {
        return this.siteCount;
    }

    public void setSiteCount(Integer value) {
        this.siteCount = value;
    }

    /**
     * Returns null when apps have never loaded, which differs from an empty list after an empty
     * load. The returned list is a fixed-size view of the cached array: set writes through to the
     * cache, while add and remove throw UnsupportedOperationException.
     */
    public List<BCApp> getCachedApps() {
        if (mCachedApps == null) {
            return null;
        }

        return Arrays.asList(mCachedApps);
    }

    public Date getCachedAppsAt() {
        return mCachedAppsAt;
    }

    /**
     * Same rules as getCachedApps: null before the first load, and a fixed-size view of the cached
     * array after it.
     */
    public List<BCPerson> getCachedTeammates() {
        if (mCachedTeammates == null) {
            return null;
        }

        return Arrays.asList(mCachedTeammates);
    }

    public Date getCachedTeammatesAt() {
        return mCachedTeammatesAt;
    }

    /**
     * Starts at 0 and is updated only by a GET_SITES success.
     */
    public Integer getNumberOfSitesCached() {
        return mNumberOfSitesCached;
    }

    public Date getCachedSitesAt() {
        return mCachedSitesAt;
    }

    /**
     * Returns null until the region array is set. removeBeaconRegionWithBeaconId replaces the
     * array with a new one, so views taken earlier keep the old contents.
     */
    public List<BCBeaconRegion> getCachedBeaconRegions() {
        if (mCachedBeaconRegions == null) {
            return null;
        }

        return Arrays.asList(mCachedBeaconRegions);
    }

    public Date getCachedBeaconRegionsAt() {
        return mCachedBeaconRegionsAt;
    }

    /**
     * Reflects GET_CATEGORIES loads and the local changes made by addCategory and removeCategory.
     */
    public List<BCCategory> getCachedCategories() {
        if (mCachedCategories == null) {
            return null;
        }

        return Arrays.asList(mCachedCategories);
    }

    public Date getCachedCategoriesAt() {
        return mCachedCategoriesAt;
    }

    public Integer getNumberOfBeaconsCached() {
        return mNumberOfBeaconsCached;
    }

    public Date getCachedBeaconsAt() {
        return mCachedBeaconsAt;
    }

    /**
     * Null before invites are first loaded; otherwise a fixed-size view of the cached array.
     */
    public List<BCTeamInvite> getCachedTeamInvites() {
        if (mCachedTeamInvites == null) {
            return null;
        }

        return Arrays.asList(mCachedTeamInvites);
    }

    public Date getCachedTeamInvitesAt() {
        return mCachedTeamInvitesAt;
    }

    /**
     * Passes the timestamp to StaleDateChecker. A create or delete sets that timestamp to null
     * before this check reads it.
     */
    public boolean hasAppsCacheExpired() {
        return StaleDateChecker.isDateStale(mCachedAppsAt);
    }

    /**
     * The app must be a BCAppInternal, or the cast throws ClassCastException. The caller's object
     * gets this team's ID before it is serialized with Gson and posted to "apps".
     */
    public void createApp(BCApp app, BCTeamCallback callback) {

        mTeamCallback = callback;

        BCAppInternal appInternal = (BCAppInternal) app;

        try {

            appInternal.setTeamID(id);
            JSONObject body = new JSONObject(GsonProvider.getGson().toJson(appInternal, BCAppInternal.class));

            CreateTeamOperation createTeamOperation = new CreateTeamOperation();
            createTeamOperation.setType(BC_OPERATION_TYPE_CREATE_APP);
            createTeamOperation.setIdentifier("apps");
            createTeamOperation.setBody(body);
            createTeamOperation.execute(operationCallbackFor(callback), null);

        } catch (JSONException ex) {
            // When the body cannot be built, the error is only logged. No request is sent and no
            // callback fires.
            Logger.Printer.error(TAG, ex.toString());
        }
    }

    /**
     * The result arrives as a progress event rather than a success. The handler then clears
     * mCachedAppsAt and calls onDidDeleteApp.
     */
    public void deleteApp(BCApp app, BCTeamCallback callback) {

        mTeamCallback = callback;

        BCAppInternal appInternal = (BCAppInternal) app;

        DeleteObjectsOperation deleteObjectsOperation = new DeleteObjectsOperation();
        deleteObjectsOperation.setType(BC_OPERATION_TYPE_DELETE_APP);
        deleteObjectsOperation.setIdentifier("apps/" + appInternal.getAppID());

        deleteObjectsOperation.execute(operationCallbackFor(callback));
    }

    /**
     * Retrieves a list of {@link BCApp} objects.
     *
     * @param useCache {@code true} to retrieve cached list of {@link BCApp} objects while the cache hasn't expired.
     *                 {@code false} to retrieve list of {@link BCApp} objects from the cloud.
     * @param callback Implementation of {@link BCTeamCallback}.
     */
    public void getApps(boolean useCache, BCTeamCallback callback) {

        // The callback is stored even on the cache path, which calls it at once, in the same call,
        // with no network request.
        mTeamCallback = callback;

        if (!useCache || hasAppsCacheExpired()) {

            BCGetOperation bcGetOperation = new BCGetOperation();
            bcGetOperation.setType(BC_OPERATION_TYPE_GET_APPS);
            String url = "teams/" + this.id + "/apps";
            bcGetOperation.setIdentifier(url);
            bcGetOperation.execute(operationCallbackFor(callback), null);

        } else {
            if (mTeamCallback != null) {
                mTeamCallback.onDidLoadApps(getCachedApps());
            }
        }
    }

    public boolean hasTeammatesCacheExpired() {
        return StaleDateChecker.isDateStale(mCachedTeammatesAt);
    }

    /**
     * Sends a PUT of the Gson-serialized team to "teams/" + id. It changes no cache and reports
     * success only through onDidUpdateTeam.
     */
    public void updateTeam(BCTeam team, BCTeamCallback callback) {
        mTeamCallback = callback;

        try {

            JSONObject body = new JSONObject(GsonProvider.getGson().toJson(team, BCTeam.class));

            PutObjectsOperation putObjectsOperation = new PutObjectsOperation();
            putObjectsOperation.setType(BC_OPERATION_TYPE_UPDATE_TEAM);
            putObjectsOperation.setIdentifier("teams/" + this.id);
            putObjectsOperation.setPayload(body);
            putObjectsOperation.execute(operationCallbackFor(callback));

        } catch (JSONException ex) {
            Logger.Printer.error(TAG, ex.toString());
        }
    }

    /**
     * Retrieves a list of {@link BCPerson} objects.
     *
     * @param useCache {@code true} to retrieve cached list of {@link BCPerson} objects while the cache hasn't expired.
     *                 {@code false} to retrieve list of {@link BCPerson} objects from the cloud.
     * @param callback Implementation of {@link BCTeamCallback}.
     */
    public void getTeammates(boolean useCache, BCTeamCallback callback) {

        // Mirrors getApps, using the teammates cache and the "teams/" + id + "/teammates" path.
        mTeamCallback = callback;

        if (!useCache || hasTeammatesCacheExpired()) {

            BCGetOperation bcGetOperation = new BCGetOperation();
            bcGetOperation.setType(BC_OPERATION_TYPE_GET_TEAMMATES);
            String url = "teams/" + this.id + "/teammates";
            bcGetOperation.setIdentifier(url);
            bcGetOperation.execute(operationCallbackFor(callback), null);

        } else {
            if (mTeamCallback != null) {
                mTeamCallback.onDidLoadTeammates(getCachedTeammates());
            }
        }
    }

    /**
     * The cache counts as expired when it is stale or when the site count has changed. For
     * example, if 5 sites were fetched and one is later removed from the site manager, 4 != 5 and
     * the cache counts as expired.
     */
    public boolean hasSitesCacheExpired() {
        return StaleDateChecker.isDateStale(mCachedSitesAt) || mNumberOfSitesCached != getCachedSites().size();
    }

    /**
     * Reads the site manager on every call and keeps only the sites whose team ID matches this
     * team.
     */
    public List<BCSiteInternal> getCachedSites()
    {
        SiteManager    siteManager  = ServiceLocator.getInstance().getSiteManager();
        List< BCSiteInternal   > sites = siteManager.getCachedSites();
        List< BCSiteInternal   > sitesForTeam = CollectionFilters.filterByTeamId( sites, this.id );
        return sitesForTeam;
    }

    /**
     * A blank ID gives null at once. Otherwise it scans the team's cached sites and returns the
     * first exact ID match, or null if none matches.
     */
    public BCSiteInternal getCachedSiteWithSiteID( String siteID )
    {
        if ( StringUtils.isBlank( siteID ) )
        {
            return null;
        }

        List< BCSiteInternal > sites = getCachedSites();
        for ( BCSiteInternal cachedSite : sites )
        {
            if ( cachedSite.getSiteID().equals( siteID ) )
            {
                return cachedSite;
            }
        }

        return null;
    }

    /**
     * Like createApp, but it posts to "sites". A success adds the site to the site manager and
     * raises siteCount.
     */
    public void createSite( BCSite      site,
                            BCTeamCallback callback )
    {
        BCSiteInternal siteInternal = (BCSiteInternal) site;
        mTeamCallback = callback;

        try {

            siteInternal.setTeamID(this.id);
            JSONObject body = new JSONObject(GsonProvider.getGson().toJson(siteInternal, BCSiteInternal.class));

            CreateTeamOperation bcPostOperation = new CreateTeamOperation();
            bcPostOperation.setType(BC_OPERATION_TYPE_CREATE_SITE);
            bcPostOperation.setIdentifier("sites");
            bcPostOperation.setBody(body);
            bcPostOperation.execute(operationCallbackFor(callback), null);

        } catch (JSONException ex) {
            Logger.Printer.error(TAG, ex.toString());
        }
    }

    /**
     * The site is put into the extras so that the progress handler can remove that same object
     * from the site manager.
     */
    public void deleteSite( BCSite          siteArg,
                            BCTeamCallback callback )
    {
        BCSiteInternal site = (BCSiteInternal) siteArg;
        mTeamCallback = callback;

        Bundle extras = new Bundle();
        extras.putParcelable( "ValteNorSDK_SITE", site );

        DeleteObjectsOperation deleteObjectsOperation = new DeleteObjectsOperation();
        deleteObjectsOperation.setType( BC_OPERATION_TYPE_DELETE_SITE );
        deleteObjectsOperation.setIdentifier( "sites/" + site.getSiteID() );
        deleteObjectsOperation.setExtras( extras );
        deleteObjectsOperation.execute( operationCallbackFor(callback) );
    }

    public void getSites( boolean          useCache,
                          BCTeamCallback callback )
    {
        mTeamCallback = callback;

        // When the cache is still fresh, the team-filtered list from the site manager goes
        // straight to the callback.
        if ( !useCache || hasSitesCacheExpired() )
        {
            BCGetOperation bcGetOperation = new BCGetOperation();
            bcGetOperation.setType(BC_OPERATION_TYPE_GET_SITES);
            String url = "teams/" + this.id + "/sites";
            bcGetOperation.setIdentifier(url);
            bcGetOperation.execute(operationCallbackFor(callback), null );
        }
        else if ( mTeamCallback != null )
        {
            mTeamCallback.onDidLoadSites((List) getCachedSites());
        }
    }

    public boolean hasCachedBeaconRegionsCacheExpired() {
        return StaleDateChecker.isDateStale(mCachedBeaconRegionsAt);
    }

    public boolean hasCategoriesCacheExpired() {
        return StaleDateChecker.isDateStale(mCachedCategoriesAt);
    }

    /**
     * Passing null extras selects the single-category type, so the callback is
     * onDidCreateCategory.
     */
    public void createCategory( BCCategory      category,
                                BCTeamCallback callback )
    {
        createCategory(category, callback, null);
    }

    /**
     * Sends one POST per category, all sharing one bundle. An empty list sends no request and
     * fires no callback. The list must really be an ArrayList, as the cast below requires.
     */
    public void createCategories( List<BCCategory> categories,
                                  BCTeamCallback callback )
    {
        mCreatedCategories = new ArrayList<>();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("ValteNorSDK_CATEGORIES", (ArrayList) categories);

        for (BCCategory category : categories) {
            createCategory(category, callback, bundle);
        }
    }

    /**
     * The result arrives as a progress event that clears mCachedCategoriesAt. The deleted category
     * stays in mCachedCategories unless removeCategory is called.
     */
    public void deleteCategory( BCCategory      category,
                                BCTeamCallback callback )
    {
        mTeamCallback = callback;

        DeleteObjectsOperation deleteObjectsOperation = new DeleteObjectsOperation();
        deleteObjectsOperation.setType( BC_OPERATION_TYPE_DELETE_CATEGORY );
        deleteObjectsOperation.setIdentifier( "categories/" + category.getCategoryID() );
        deleteObjectsOperation.execute( operationCallbackFor(callback) );
    }

    public void getCategories( boolean          useCache,
                               BCTeamCallback callback )
    {
        mTeamCallback = callback;

        // Unlike the team-path requests, categories are fetched from "categories" with the team ID
        // sent as the teamID query parameter.
        if ( !useCache || hasCategoriesCacheExpired() )
        {
            BCGetOperation bcGetOperation = new BCGetOperation();
            bcGetOperation.setType(BC_OPERATION_TYPE_GET_CATEGORIES);

            String            url = "categories";
            Map<String,String> params = new HashMap<String,String>();
            params.put( "teamID", this.id );
            bcGetOperation.setIdentifier(url);
            bcGetOperation.setParams(params);
            bcGetOperation.execute(operationCallbackFor(callback), null);
        }
        else if ( mTeamCallback != null )
        {
            mTeamCallback.onDidLoadCategories(getCachedCategories());
        }
    }

    /**
     * The presence of extras chooses between the single and batch operation types. The shared
     * extras go with each request, so the success handler can compare its count with the size of
     * the requested list.
     */
    private void createCategory( BCCategory      category,
                                 BCTeamCallback callback,
                                 Bundle extras)
    {
        mTeamCallback = callback;

        BCOperationType bcOperationType = BC_OPERATION_TYPE_CREATE_CATEGORY;

        if (extras != null) {
            bcOperationType = BC_OPERATION_TYPE_CREATE_CATEGORIES;
        }

        try {

            category.setTeamID(this.id);
            JSONObject body = new JSONObject(GsonProvider.getGson().toJson(category, BCCategory.class));

            CreateTeamOperation createTeamOperation = new CreateTeamOperation();
            createTeamOperation.setType(bcOperationType);
            createTeamOperation.setIdentifier("categories");

            if (extras != null) {
                createTeamOperation.setBundle(extras);
            }

            createTeamOperation.setBody(body);
            createTeamOperation.execute(operationCallbackFor(callback), null);

        } catch (JSONException ex) {
            Logger.Printer.error(TAG, ex.toString());
        }

    }

    /**
     * Same rule as for sites, comparing the stored count with the beacon manager's current count
     * of team beacons.
     */
    public boolean hasBeaconsCacheExpired()
    {
        return StaleDateChecker.isDateStale(mCachedBeaconsAt) || mNumberOfBeaconsCached != getCachedBeacons().size();
    }

    /**
     * Reads the beacon manager on every call. The predicate rejects null beacons and beacons with
     * a null team ID, and keeps those whose team ID equals this team's ID.
     */
    public List<? extends BCBeacon> getCachedBeacons()
    {
        BeaconManagerInternal manager = ServiceLocator.getInstance().getBeaconManagerInternal();

        List<? extends BCBeacon> beacons = manager.filterBeacons(new BCPredicate() {
            @Override
            public boolean apply(Object value) {
                return matchesTeam((BCBeaconInternal) value);
            }

            public boolean matchesTeam(BCBeaconInternal beacon) {

                if (beacon == null || beacon.getTeamID() == null) {
                    return false;

                } else {
                    return beacon.getTeamID().equals(BCTeamApi.this.id);

                }
            }
        });

        return beacons;
    }

    /**
     * Mirrors getSites, with beacons fetched from "teams/" + id + "/beacons".
     */
    public void getBeacons( boolean          useCache,
                            BCTeamCallback callback )
    {
        mTeamCallback = callback;

        if ( !useCache || hasBeaconsCacheExpired() )
        {
            BCGetOperation bcGetOperation = new BCGetOperation();
            bcGetOperation.setType(BC_OPERATION_TYPE_GET_BEACONS);
            String url = "teams/" + this.id + "/beacons";
            bcGetOperation.setIdentifier(url);
            bcGetOperation.execute(operationCallbackFor(callback), null );
        }
        else if ( mTeamCallback != null )
        {
            mTeamCallback.onDidLoadBeacons((List) getCachedBeacons());
        }
    }

    public boolean hasTeamInvitesCacheExpired() {
        return StaleDateChecker.isDateStale(mCachedTeamInvitesAt);
    }

    /**
     * Uses ApiRequest and sends the team as the teamID parameter to "teaminvites".
     */
    public void getTeamInvites( boolean          useCache,
                                BCTeamCallback callback )
    {
        mTeamCallback = callback;

        if ( !useCache || hasTeamInvitesCacheExpired() )
        {
            ApiRequest request = new ApiRequest();
            request.setType(BC_OPERATION_TYPE_GET_TEAM_INVITES);
            request.setIdentifier("teaminvites");

            Map<String,String> params = new HashMap<String,String>();
            params.put( "teamID", this.id );
            request.setParameters(params);

            request.execute(operationCallbackFor(callback));
        }
        else if ( mTeamCallback != null )
        {
            mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
        }
    }

    /**
     * Sets the team ID on the caller's invite and posts it to "teaminvites". A JSON failure is
     * only logged and no callback fires.
     */
    public void sendTeamInvite( BCTeamInvite teamInvite,
                                BCTeamCallback callback )
    {
        mTeamCallback = callback;

        try {

            teamInvite.setTeamID(this.id);
            JSONObject body = new JSONObject(GsonProvider.getGson().toJson(teamInvite, BCTeamInvite.class));

            CreateTeamOperation bcPostOperation = new CreateTeamOperation();
            bcPostOperation.setType(BC_OPERATION_TYPE_SEND_TEAM_INVITE);
            bcPostOperation.setIdentifier("teaminvites");
            bcPostOperation.setBody(body);
            bcPostOperation.execute(operationCallbackFor(callback), null);

        } catch (JSONException ex) {
            Logger.Printer.error(TAG, ex.toString());
        }
    }

    /**
     * Always goes to the network. The dates are formatted by BCDateFormatter and sent as
     * fromUtcDate and toUtcDate.
     */
    public void getAlertsFromDate( Date startDate,
                                   Date endDate,
                                   BCTeamCallback callback)
    {
        mTeamCallback = callback;

        // Configure operation
        BCGetOperation bcGetOperation = new BCGetOperation();
        bcGetOperation.setType(BC_OPERATION_TYPE_GET_ALERTS);

        String url = "teams/" + this.id + "/alerts";
        bcGetOperation.setIdentifier(url);

        // Configure params
        String fromDateString = BCDateFormatter.format(startDate);
        String toDateString = BCDateFormatter.format(endDate);

        Map<String, String> params = new HashMap<>();
        params.put("fromUtcDate", fromDateString);
        params.put("toUtcDate", toDateString);

        bcGetOperation.setParams(params);

        bcGetOperation.execute(operationCallbackFor(callback), null);
    }

    public void getTeamInsightsForEndDate(Date endDate, BCInsightsPeriod period, long duration, BCTeamCallback callback) {
        mTeamCallback = callback;
        // These values are stored before the request runs, so the success handler can copy them
        // onto the returned insights.
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS);
        apiRequest.setIdentifier("teams/" + id + "/insights");

        String endDateParam = BCDateFormatter.format(endDate);
        // The period enum is sent as the integer from BCInsights.getPeriodAsInt. The offset
        // parameter is the device's UTC offset from BCTimeZoneUtils.
        String periodParam = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationParam = String.valueOf(duration);
        String offset = BCTimeZoneUtils.getUtcOffset();

        Map<String, String> params = new HashMap<>();
        params.put("endDate", endDateParam);
        params.put("period", periodParam);
        params.put("duration", durationParam);
        params.put("offset", offset);

        apiRequest.setParameters(params);

        apiRequest.execute(operationCallbackFor(callback));

    }

    /**
     * Reloads the beacon from the Cloud API, which hands it to the beacon manager, and reports the
     * refresh through onDidUpdateTeam or onDidFailWithError.
     */
    public void refreshBeacon(BCBeaconInternal beacon, final BCTeamCallback callback) {
        // mTeamCallback is not used here. The captured callback is called directly, and a null
        // callback just drops the result.
        beacon.refreshBeacon(beacon.new EmptyBeaconCallback() {
            @Override
            public void onDidRefreshBeacon() {
                if (callback != null) {
                    callback.onDidUpdateTeam();
                }
            }

            @Override
            public void onDidFailWithError(BCError error) {
                if (callback != null) {
                    callback.onDidFailWithError(error);
                }
            }
        });
    }

    /**
     * Adds the category to the cached categories unless an equal one (same ID) is cached already.
     */
    public void addCategory(BCCategory category) {
        // Works on a copy because the existing array cannot grow. contains relies on
        // BCCategory.equals, and mCachedCategoriesAt is left unchanged.
        List<BCCategory> categories = new ArrayList<>();
        if (mCachedCategories != null) {
            categories.addAll(Arrays.asList(mCachedCategories));
        }
        if (!categories.contains(category)) {
            categories.add(category);
            mCachedCategories = categories.toArray(new BCCategory[categories.size()]);
        }
    }

    /**
     * Removes the category (matched by ID) from the cached categories.
     */
    public void removeCategory(BCCategory category) {
        if (mCachedCategories == null) {
            return;
        }
        // Removes only the first equal entry, and the array is replaced only when something was
        // actually removed.
        List<BCCategory> categories = new ArrayList<>(Arrays.asList(mCachedCategories));
        if (categories.remove(category)) {
            mCachedCategories = categories.toArray(new BCCategory[categories.size()]);
        }
    }

    /**
     * Removes the beacon's region entry from the cached beacon regions. Regions are matched by
     * BCBeaconRegion.equals (UUID, major, minor and namespace ID).
     */
    public void removeBeaconRegionWithBeaconId(BCBeaconInternal beacon) {
        // Returns early when the beacon has no region or when no regions are cached.
        BCBeaconRegion beaconRegion = beacon.getBeaconRegion();
        if (mCachedBeaconRegions == null || beaconRegion == null) {
            return;
        }
        List<BCBeaconRegion> beaconRegions = new ArrayList<>(Arrays.asList(mCachedBeaconRegions));
        if (beaconRegions.remove(beaconRegion)) {
            mCachedBeaconRegions = beaconRegions.toArray(new BCBeaconRegion[beaconRegions.size()]);
        }
    }
}
