/*
 * Keeps a site's cached state and runs its server requests: categories, beacons, site updates,
 * moving the site to another team, and insights. Each public request method stores the caller's
 * BCSiteCallback in mSiteCallback and starts an operation whose callback comes from
 * operationCallbackFor. That wrapper writes its own callback back into mSiteCallback before
 * handing the result to the shared mOperationCallback, which branches on the operation type.
 * Success handlers update the cache fields, each guarded by its own lock, and then notify the
 * callback. Beacons themselves live in the beacon manager and are read back filtered by site ID.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.valtenor.sdk.BCInsights.BCInsightsPeriod;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class BCSiteApi {

    private static final String TAG = "BCSiteApi";

    /**
     * Each cached value is volatile and has its own lock, which its getter and setter use; some
     * code here and in BCSiteInternal reads or writes these fields directly without the lock.
     */
    protected volatile String id;

    private final Object mSiteIDLock = new Object();

    protected volatile String teamID;

    private final Object mTeamIDLock = new Object();

    /**
     * Time of the last beacon load; hasBeaconsCacheExpired asks StaleDateChecker about it to
     * decide whether getBeacons may answer from cache.
     */
    protected volatile Date cachedBeaconsAt;

    private final Object mCachedBeaconsAtLock = new Object();

    protected volatile int mNumberOfBeaconsCached;

    private final Object mNumberOfBeaconsCachedLock = new Object();

    protected volatile Date cachedCategoriesAt;

    private final Object mCachedCategoriesAtLock = new Object();

    protected volatile BCCategory[] cachedCategories;

    private final Object mCachedCategoriesLock = new Object();

    protected volatile BCCustomValue[] customValues;

    private final Object mCustomValuesLock = new Object();

    /**
     * Overwritten by every request method and, just before delegation, by each operation wrapper,
     * so while a result is handled it holds the callback of the request that produced it.
     */
    protected transient BCSiteCallback mSiteCallback;

    /**
     * Set by switchToTeam; on a successful switch one site moves from this team's count to
     * mToTeam's.
     */
    private BCTeam mFromTeam;

    private BCTeam mToTeam;

    /**
     * teamID from before a switch began, restored into teamID if the switch fails.
     */
    private transient String mPreviousTeamID;

    /**
     * Stamped onto the insights result when non-null; each new insights request overwrites them.
     */
    private Date mEndDate;

    private BCInsightsPeriod mPeriod;

    private Long mDuration;

    /**
     * Single result handler for every operation this class starts; it always runs through an
     * operationCallbackFor wrapper, so mSiteCallback names the right caller when it runs.
     */
    private OperationCallback mOperationCallback = new OperationCallback() {

        @Override
        public void onOperationSuccess(BCOperation operation, Bundle bundle) {
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE) {
                // Each result is reported through the callback that the request's own wrapper
                // stored just before delivery.
                if (mSiteCallback != null) {
                    mSiteCallback.onDidUpdateSite();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                // Replaces the whole category cache and resets its timestamp before the callback
                // reads the list back.
                List<BCCategory> categories = bundle
                        .getParcelableArrayList("ValteNorSDK_CATEGORIES");
                setCachedCategories(categories.toArray(new BCCategory[categories.size()]));
                setCachedCategoriesAt(new Date());

                // callback
                if (mSiteCallback != null) {
                    mSiteCallback.onDidLoadCategories(getCachedCategories());
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                List<BCBeaconInternal> beacons = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");

                // Beacons are stored in the beacon manager, not here; getCachedBeacons reads them
                // back filtered by site ID. A null list skips the count, the timestamps, the
                // category rebuild and the callback.
                if (beacons != null) {
                    BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManagerInternal();
                    BeaconStatusInfo beaconStatusInfo = new BeaconStatusInfo();
                    // The beacon manager is given HTTP status 200 for this sync result, and the
                    // site ID serves as the UUID that the cached beacons are filtered by.
                    beaconStatusInfo.setHttpStatusCode(200);
                    beaconStatusInfo.setBeacons(beacons);
                    beaconStatusInfo.setSiteId(id);
                    beaconManager.onSyncResult(beaconStatusInfo);

                    setNumberOfBeaconsCached(beacons != null ? beacons.size() : 0);
                    setCachedBeaconsAt(new Date());

                    // cache site categories from beacons
                    cacheSiteCategoriesFromCachedBeacons();

                    // callback
                    if (mSiteCallback != null) {
                        mSiteCallback.onDidLoadBeacons((List<BCBeacon>) getCachedBeacons());
                    }
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM) {
                // The returned site goes to the callback as is; this object's teamID was already
                // changed by switchToTeam. Counts move only here, on success: a source team with 5
                // sites and a target with 2 become 4 and 3.
                BCSiteInternal updatedSite = bundle.getParcelable("ValteNorSDK_SITE");

                // move the site count from the old team to the new team
                mFromTeam.setSiteCount(mFromTeam.getSiteCount() - 1);
                mToTeam.setSiteCount(mToTeam.getSiteCount() + 1);

                // callback
                if (mSiteCallback != null) {
                    mSiteCallback.onDidSwitchToTeam(updatedSite);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {
                BCSiteInsights siteInsights = bundle.getParcelable("ValteNorSDK_SITE_INSIGHTS");

                // Set the requested values on the result
                if (mEndDate != null) {
                    siteInsights.setEndDate(mEndDate);
                }

                if (mPeriod != null) {
                    siteInsights.setPeriod(mPeriod);
                }

                if (mDuration != null) {
                    siteInsights.setDuration(mDuration);
                }

                // callback
                if (mSiteCallback != null) {
                    mSiteCallback.onDidLoadSiteInsights(siteInsights);
                }
            }
        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle bundle) {
            // Not used
        }

        @Override
        public void onOperationError(BCOperation operation, BCError error) {
            // Only a failed team switch is rolled back; site counts need no undo because they
            // change only on success. Every error, of any operation type, then reaches
            // onDidFailWithError.
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM) {
                teamID = mPreviousTeamID;
            }
            if (mSiteCallback != null) {
                mSiteCallback.onDidFailWithError(error);
            }
        }
    };

    public String getSiteID() {
        synchronized (mSiteIDLock) {
            return this.id;
        }
    }

    public void setSiteID(String siteID) {
        synchronized (mSiteIDLock) {
            this.id = siteID;
        }
    }

    public String getTeamID() {
        synchronized (mTeamIDLock) {
            return this.teamID;
        }
    }

    public void setTeamID(String teamID) {
        synchronized (mTeamIDLock) {
            this.teamID = teamID;
        }
    }

    public Date getCachedBeaconsAt() {
        synchronized (mCachedBeaconsAtLock) {
            return this.cachedBeaconsAt;
        }
    }

    public void setCachedBeaconsAt(Date cachedBeaconsAt) {
        synchronized (mCachedBeaconsAtLock) {
            this.cachedBeaconsAt = cachedBeaconsAt;
        }
    }

    public int getNumberOfBeaconsCached() {
        synchronized (mNumberOfBeaconsCachedLock) {
            return this.mNumberOfBeaconsCached;
        }
    }

    public void setNumberOfBeaconsCached(int numberOfBeaconsCached) {
        synchronized (mNumberOfBeaconsCachedLock) {
            this.mNumberOfBeaconsCached = numberOfBeaconsCached;
        }
    }

    /**
     * The site's beacons are read from the beacon manager, so removing one only lowers the cached
     * beacon count.
     */
    public void removeBeacon(BCBeaconApi beacon) {
        synchronized (mNumberOfBeaconsCachedLock) {
            if (this.mNumberOfBeaconsCached > 0) {
                this.mNumberOfBeaconsCached--;
            }
        }
    }

    public Date getCachedCategoriesAt() {
        synchronized (mCachedCategoriesAtLock) {
            return this.cachedCategoriesAt;
        }
    }

    public void setCachedCategoriesAt(Date cachedCategoriesAt) {
        synchronized (mCachedCategoriesAtLock) {
            this.cachedCategoriesAt = cachedCategoriesAt;
        }
    }

    /**
     * Arrays.asList gives a fixed-size view over the stored array rather than a copy; null means
     * no categories have been stored yet.
     */
    public List<BCCategory> getCachedCategories() {
        synchronized (mCachedCategoriesLock) {
            return cachedCategories == null ? null : Arrays.asList(this.cachedCategories);
        }
    }

    public void setCachedCategories(BCCategory[] cachedCategories) {
        synchronized (mCachedCategoriesLock) {
            this.cachedCategories = cachedCategories;
        }
    }

    public BCCustomValue[] getCustomValues() {
        synchronized (mCustomValuesLock) {
            return this.customValues;
        }
    }

    public void setCustomValues(BCCustomValue[] customValues) {
        synchronized (mCustomValuesLock) {
            this.customValues = customValues;
        }
    }

    /**
     * Filters the beacon manager's whole cache by this site's id on every call, so the result
     * follows the manager's current contents.
     */
    public List<? extends BCBeacon> getCachedBeacons() {
        return CollectionFilters.filterBeaconsBySiteId(
                ServiceLocator.getInstance().getBeaconManagerInternal().getCachedBeacons(),
                this.id);
    }

    public boolean hasCategoriesCacheExpired() {
        return StaleDateChecker.isDateStale(this.cachedCategoriesAt);
    }

    /**
     * With shouldUseCache set and a fresh cache, the cached list goes straight to the callback
     * with no request; otherwise a GET to "sites/42/categories" (for id "42") starts and the
     * success handler refills the cache. The callback may be null.
     */
    public void getCategories(boolean shouldUseCache, BCSiteCallback callback) {
        mSiteCallback = callback;

        if (shouldUseCache && !hasCategoriesCacheExpired()) {
            if (mSiteCallback != null) {
                mSiteCallback.onDidLoadCategories(getCachedCategories());
            }
        } else {
            // fetch from the api and return the result via callback
            BCGetOperation operation = new BCGetOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            operation.setIdentifier("sites/" + this.id + "/categories");
            operation.execute(operationCallbackFor(callback), null);
        }
    }

    public boolean hasBeaconsCacheExpired() {
        return StaleDateChecker.isDateStale(this.cachedBeaconsAt);
    }

    /**
     * Same cache rule as getCategories, but the path also names the team: teamID "7" and id "42"
     * give "teams/7/sites/42/beacons". A successful load also rebuilds the category cache from the
     * beacons.
     */
    public void getBeacons(boolean shouldUseCache, BCSiteCallback callback) {
        mSiteCallback = callback;

        if (shouldUseCache && !hasBeaconsCacheExpired()) {
            if (mSiteCallback != null) {
                mSiteCallback.onDidLoadBeacons((List<BCBeacon>) getCachedBeacons());
            }
        } else {
            // fetch from the api and return the result via callback
            BCGetOperation operation = new BCGetOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            operation.setIdentifier("teams/" + this.teamID + "/sites/" + this.id + "/beacons");
            operation.execute(operationCallbackFor(callback), null);
        }
    }

    /**
     * Any BCSite that is not a BCSiteInternal fails the cast. Passing null extras makes the
     * private overload send an UPDATE_SITE operation.
     */
    public void updateSite(BCSite site, BCSiteCallback siteCallback) {
        updateSite((BCSiteInternal) site, siteCallback, null);
    }

    /**
     * The source team comes from the logged-in person's cached teams for the current teamID; both
     * teams and the old teamID are saved for the result handlers. The non-null bundle is what
     * makes updateSite send SWITCH_TO_TEAM instead of UPDATE_SITE.
     */
    public void switchToTeam(BCSiteInternal site, BCTeam team, BCSiteCallback callback) {
        mFromTeam = ServiceLocator.getInstance().getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(this.teamID);
        mToTeam = team;
        mPreviousTeamID = this.teamID;
        // teamID changes locally before the server confirms the move and is restored if the
        // operation fails.
        this.teamID = mToTeam.getTeamID();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ValteNorSDK_SITE", site);
        updateSite(site, callback, bundle);
    }

    /**
     * The three request values are saved first so the success handler can stamp them on the
     * result. Parameters are the formatted endDate, the period's integer form, duration in decimal
     * (7 gives "7") and the offset from BCTimeZoneUtils.getUtcOffset; the path is
     * "teams/{teamID}/sites/{id}/insights".
     */
    public void getSiteInsightsForEndDate(Date endDate, BCInsightsPeriod period, long duration, BCSiteCallback callback) {
        mSiteCallback = callback;

        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        ApiRequest request = new ApiRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS);
        request.setIdentifier("teams/" + this.teamID + "/sites/" + this.id + "/insights");

        String endDateString = BCDateFormatter.format(endDate);
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        String timeZoneOffsetString = BCTimeZoneUtils.getUtcOffset();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("endDate", endDateString);
        parameters.put("period", periodString);
        parameters.put("duration", durationString);
        parameters.put("offset", timeZoneOffsetString);
        request.setParameters(parameters);

        request.execute(operationCallbackFor(callback));
    }

    /*
     * Private methods
     */

    private void updateSite(BCSiteInternal site, BCSiteCallback callback, Bundle extras) {
        // Gson serializes the site and JSONObject re-parses it as the PUT payload. A non-null
        // extras bundle is attached to the operation. The path uses this object's id, not the id
        // of the site passed in.
        mSiteCallback = callback;
        try {
            String json = GsonProvider.getGson().toJson(site, BCSiteInternal.class);
            JSONObject obj = new JSONObject(json);
            PutObjectsOperation operation = new PutObjectsOperation();
            operation.setType(extras != null ? BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM : BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE);
            operation.setIdentifier("sites/" + this.id);
            if (extras != null) {
                operation.setBundle(extras);
            }
            operation.setPayload(obj);
            operation.execute(operationCallbackFor(callback));
        } catch (JSONException ex) {
            // A JSON failure is only logged: no operation starts and no callback is called.
            Logger.Printer.error(TAG, ex.toString());
        }
    }

    /**
     * mSiteCallback is one shared field, so a later request overwrites it; each wrapper restores
     * its own callback before delegating, letting results of overlapping requests reach the caller
     * that started them.
     */
    private OperationCallback operationCallbackFor(final BCSiteCallback callback) {
        return new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle bundle) {
                mSiteCallback = callback;
                mOperationCallback.onOperationSuccess(operation, bundle);
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {
                mSiteCallback = callback;
                mOperationCallback.onOperationProgress(operation, bundle);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                mSiteCallback = callback;
                mOperationCallback.onOperationError(operation, error);
            }
        };
    }

    /**
     * Keys categories by ID so repeats collapse, the last one seen winning: beacons carrying "A",
     * "A" and "B" yield two categories, in HashMap order. With no beacons the cache becomes an
     * empty array, not null, and its timestamp is still refreshed.
     */
    private void cacheSiteCategoriesFromCachedBeacons() {
        Map<String, BCCategory> categoryMap = new HashMap<>();
        // The unchecked double cast assumes every cached beacon is a BCBeaconInternal; any other
        // element type fails with ClassCastException inside the loop.
        for (BCBeaconInternal b : (List<BCBeaconInternal>) (List) getCachedBeacons()) {
            if (b.getCategories() != null) {
                for (BCCategory c : b.getCategories()) {
                    categoryMap.put(c.getCategoryID(), c);
                }
            }
        }

        setCachedCategories(categoryMap.values().toArray(new BCCategory[categoryMap.size()]));
        setCachedCategoriesAt(new Date());
    }
}
