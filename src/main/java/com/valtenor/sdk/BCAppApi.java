package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App apis associated with a valtenor application
 */
public class BCAppApi {

    private static final String TAG = "BCAppApi";
    protected String id, teamID;
    /**
     * Each request's wrapper from operationCallbackFor sets this field just before delivery, so
     * each result goes to the callback of the call that started it.
     */
    protected transient BCAppCallback mAppCallback;

    //date props
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    /**
     * This will get the application id associated with the api instance.
     *
     * @return application id
     */
    public String getAppID() {
        return id;
    }

    public void setAppID(String appID) {
        this.id = appID;
    }

    /**
     * This will get the team id associated with the api instance.
     *
     * @return team id
     */
    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    /**
     * This will get the last time beacons were loaded from the cloud or local store
     *
     * @return last time beacons were loaded from the cloud or local store
     */
    public Date getCachedBeaconsAt() {
        return getInternalBeaconManager().getLastSyncDate();
    }

    private BeaconManagerInternal getInternalBeaconManager() {
        return ServiceLocator.getInstance().getBeaconManagerInternal();
    }

    /**
     * This will get any locally stored beacons
     *
     * @return beacon list
     */
    public List<? extends BCBeacon> getCachedBeacons() {
        return getInternalBeaconManager().filterBeacons(null);
    }

    /**
     * This will attempt to determine if a beacon sync should be performed
     *
     * @return true if the cached beacons have expired
     */
    public boolean hasBeaconsCacheExpired() {
        return getInternalBeaconManager().needsFullSync();
    }

    /**
     * This will get the last time sites were loaded from the cloud or local store
     *
     * @return last time sites were loaded from the cloud or local store
     */
    public Date getCachedSitesAt() {
        return getInternalSiteManager().getLastSync();
    }

    private SiteManager getInternalSiteManager() {
        return ServiceLocator.getInstance().getSiteManager();
    }

    /**
     * This will get any locally sites stored
     *
     * @return list of sites
     */
    public List<BCSiteInternal> getCachedSites() {
        return CollectionFilters.filterBySyncState(getInternalSiteManager().getCachedSites(), true);
    }

    /**
     * This will determine if a site sync should be performed.
     *
     * @return true if the cached sites have expired
     */
    public boolean hasSitesCacheExpired() {
        return getInternalSiteManager().isSyncDue();
    }

    /**
     * This will update your app object in the cloud.
     *
     * @param updatedApp app to be updated
     * @param callback   used for reporting when update was successful / failed
     */
    public void updateApp(BCApp updatedApp, BCAppCallback callback) {
        mAppCallback = callback;
        try {
            // The app must be a BCAppInternal: it is serialized through Gson as that class.
            // Another BCApp implementation fails the cast with a ClassCastException.
            JSONObject payload = new JSONObject(GsonProvider.getGson().toJson((BCAppInternal) updatedApp, BCAppInternal.class));
            PutObjectsOperation operation = new PutObjectsOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP);
            operation.setIdentifier("apps/" + id);
            operation.setPayload(payload);
            operation.execute(operationCallbackFor(callback));
        } catch (JSONException e) {
            Logger.Printer.error(TAG, e.toString());
        }
    }


    /**
     * This will get a list of beacons
     *
     * @param forceRefresh if true then the cached beacons are returned unless the cache has expired, otherwise
     *                     beacons are fetched from the cloud
     * @param callback     result handler
     */
    public void getBeacons(boolean forceRefresh, BCAppCallback callback) {
        mAppCallback = callback;
        // The network fetch runs when forceRefresh is false or the beacon cache has expired.
        // Otherwise the cached beacons are delivered synchronously, before this method returns.
        if (!forceRefresh || hasBeaconsCacheExpired()) {
            BCGetOperation operation = new BCGetOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            operation.setIdentifier("beacons");
            operation.execute(operationCallbackFor(callback), null);
        } else {
            // With no callback registered, the cached branch does nothing at all.
            if (mAppCallback != null) {
                mAppCallback.onDidLoadBeacons((List)getCachedBeacons());
            }
        }
    }

    /**
     * This will get a list of sites
     *
     * @param forceRefresh if true then the cached sites are returned unless the cache has expired, otherwise
     *                     sites are fetched from the cloud
     * @param callback     result handler
     */
    public void getSites(boolean forceRefresh, BCAppCallback callback) {
        mAppCallback = callback;
        if (!forceRefresh || hasSitesCacheExpired()) {
            BCGetOperation operation = new BCGetOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            operation.setIdentifier("sites");
            // When a site modification date is known, only sites modified after it are requested.
            // On the first sync no date exists, so the full list is fetched.
            Date lastModifiedAt = getInternalSiteManager().getLastModified();
            if (lastModifiedAt != null) {
                Map<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("modifiedAfter", BCDateFormatter.format(lastModifiedAt));
                operation.setParams(queryParams);
            }
            operation.execute(operationCallbackFor(callback), null);
        } else {
            if (mAppCallback != null) {
                mAppCallback.onDidLoadSites((List)getCachedSites());
            }
        }
    }

    /**
     * This requests an app token for this app from the cloud.
     *
     * @param app        app the token is requested for
     * @param appToken   app token
     * @param delegate   notified with the received app token
     */
    public void getAppToken(BCApp app, String appToken, BCAppCallback delegate) {
        mAppCallback = delegate;
        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN);
        request.setIdentifier("apps/" + id + "/requestapptoken");
        request.execute(operationCallbackFor(delegate));
    }

    /**
     * Loads the usage insights of this app over a period (day/week/month etc).
     *
     * @param date     date insights are requested for
     * @param period   enum defining the period of the insights
     * @param duration duration for which an insight is required
     * @param callback app callback
     */
    public void getAppInsightsForEndDate(Date date, BCInsights.BCInsightsPeriod period, long duration, BCAppCallback callback) {
        mAppCallback = callback;
        // The request arguments are kept so the success handler can stamp them onto the returned
        // insights.
        mEndDate = date;
        mPeriod = period;
        mDuration = duration;

        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS);
        request.setIdentifier(new StringBuilder().append("teams/")
            .append(teamID)
            .append("/apps/")
            .append(id)
            .append("/insights")
            .toString());

        String endDateString = BCDateFormatter.format(date);
        // The server receives the period as the integer from getPeriodAsInt, not as the enum name.
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        // The device's time zone offset is sent with the query so the server can work in the
        // caller's local time.
        String timezoneOffset = BCTimeZoneUtils.getUtcOffset();

        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("endDate", endDateString);
        queryParams.put("period", periodString);
        queryParams.put("duration", durationString);
        queryParams.put("offset", timezoneOffset);

        request.setParameters(queryParams);
        request.execute(operationCallbackFor(callback));
    }

    private OperationCallback operationCallbackFor(final BCAppCallback callback) {
        return new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle bundle) {
                mAppCallback = callback;
                mOperationCallback.onOperationSuccess(operation, bundle);
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {
                mAppCallback = callback;
                mOperationCallback.onOperationProgress(operation, bundle);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                mAppCallback = callback;
                mOperationCallback.onOperationError(operation, error);
            }
        };
    }

    /**
     * This single handler serves every request type issued by this instance and dispatches on the
     * operation type.
     */
    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onOperationProgress(BCOperation operation, Bundle result) {
        }

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle result) {
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP) {
                if (mAppCallback != null) {
                    mAppCallback.onDidUpdateApp();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {

                // The token is read from the result Bundle under this key. If the key is absent,
                // the callback receives null.
                String token = result.getString("ValteNorSDK_APP_TOKEN");
                if (mAppCallback != null) {
                    mAppCallback.onDidGetAppToken(token);
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                ArrayList beacons = result.getParcelableArrayList("ValteNorSDK_BEACONS");
                // If the result has no beacon list, both the cache update and the callback are
                // skipped, so the caller hears nothing.
                if (beacons != null) {
                    BeaconManagerInternal beaconManager = getInternalBeaconManager();
                    BeaconStatusInfo beaconSyncResult = new BeaconStatusInfo();
                    // A 200 status is set on the synthesized result so the beacon manager handles
                    // it like a successful sync that includes the app's latest data.
                    beaconSyncResult.setHttpStatusCode(200);
                    beaconSyncResult.setBeacons(beacons);
                    beaconSyncResult.setIncludingLatestForApp(true);
                    // The cache is updated before the callback runs, so getCachedBeacons called
                    // from inside the callback already sees the new list.
                    beaconManager.onSyncResult(beaconSyncResult);
                    if (mAppCallback != null) {
                        mAppCallback.onDidLoadBeacons(beacons);
                    }
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
                ArrayList sites = result.getParcelableArrayList("ValteNorSDK_SITES");
                // As with beacons, a missing site list skips both the caching and the callback.
                if (sites != null) {
                    SiteManager siteManager = getInternalSiteManager();
                    BCSiteSyncResult siteSyncResult = new BCSiteSyncResult();
                    siteSyncResult.setHttpStatusCode(200);
                    siteSyncResult.setSites(sites);
                    siteSyncResult.setIsIncludeLatestForApp(true);
                    // The sites are cached before the callback is notified, for the same reason as
                    // the beacons.
                    siteManager.cacheSitesFromSyncResult(siteSyncResult);
                    if (mAppCallback != null) {
                        mAppCallback.onDidLoadSites(sites);
                    }
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {

                BCAppInsights appInsights = result.getParcelable("ValteNorSDK_APP_INSIGHTS");
                // The values from the last insights request replace whatever the server returned
                // for these fields. Each field is replaced only if it was set.
                if (mEndDate != null) appInsights.setEndDate(mEndDate);
                if (mPeriod != null) appInsights.setPeriod(mPeriod);
                if (mDuration != null) appInsights.setDuration(mDuration);

                if (mAppCallback != null) {
                    mAppCallback.onDidLoadAppInsights(appInsights);
                }
            }
        }

        @Override
        public void onOperationError(BCOperation operation, BCError error) {
            // Errors from every operation type reach the same onDidFailWithError, with no
            // indication of which request failed.
            if (mAppCallback != null) {
                mAppCallback.onDidFailWithError(error);
            }
        }
    };
}
