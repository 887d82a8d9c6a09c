/*
 * Sends category requests to the backend and routes their results to a caller-supplied
 * BCCategoryCallback. updateCategory turns a category into JSON and submits it as an update;
 * getCategoryInsightsForEndDate builds an insights request from this object's team and category
 * IDs plus date, period, duration and UTC offset. Both requests share one result handler, which
 * dispatches on operation type and reads the callback and the last insight parameters from fields
 * of this object. Each request wraps its callback so that field is set back to that callback just
 * before the shared handler runs.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCCategoryApi
{
    private static final String TAG = "BCCategoryApi";

    protected String id;
    protected String teamID;
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;
    /**
     * Shared with mOperationCallback; each request overwrites it, and its wrapper sets it again
     * when a result arrives.
     */
    private transient BCCategoryCallback mCategoryCallback;

    public String getCategoryID()
    {
        return id;
    }

    public void setCategoryID(String categoryID)
    {
        this.id = categoryID;
    }

    public String getTeamID()
    {
        return teamID;
    }

    public void setTeamID(String teamID)
    {
        this.teamID = teamID;
    }

    /**
     * The request path uses this object's id, while the body is the JSON form of the category
     * passed in. A JSONException is only logged, so the callback is never called in that case.
     */
    public void updateCategory(BCCategory category, BCCategoryCallback callback)
    {
        mCategoryCallback = callback;
        try
        {
            JSONObject jsonObject = new JSONObject(GsonProvider.getGson().toJson(category, BCCategory.class));

            PutObjectsOperation putObjectsOperation = new PutObjectsOperation();

            putObjectsOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY);
            putObjectsOperation.setIdentifier("categories/" + id);

            // Set the payload for this operation
            putObjectsOperation.setPayload(jsonObject);

            putObjectsOperation.execute(operationCallbackFor(callback));
        }
        catch (JSONException e)
        {
            Logger.Printer.error(TAG, e.toString());
        }
    }

    public void getCategoryInsightsForEndDate(Date date, BCInsights.BCInsightsPeriod period, long insightsDuration, BCCategoryCallback callback)
    {
        mCategoryCallback = callback;
        // Kept so the success handler can set them on the returned insights object.
        mEndDate = date;
        mPeriod = period;
        mDuration = insightsDuration;

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS);
        // Example: a teamID of "t1" and an id of "c9" give "teams/t1/categories/c9/insights".
        apiRequest.setIdentifier("teams/" + this.teamID + "/categories/" + this.id + "/insights");

        String selectedDate = BCDateFormatter.format(date);
        String periodType = String.valueOf(BCInsights.getPeriodAsInt(period));
        String duration = String.valueOf(insightsDuration);
        String offset = BCTimeZoneUtils.getUtcOffset();

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("endDate", selectedDate);
        queryParams.put("period", periodType);
        queryParams.put("duration", duration);
        queryParams.put("offset", offset);

        apiRequest.setParameters(queryParams);

        apiRequest.execute(operationCallbackFor(callback));
    }

    /**
     * Binds a callback to one request: each event first puts that callback back into
     * mCategoryCallback and then delegates to mOperationCallback, so a later request replacing the
     * field does not send an earlier request's result to the wrong callback.
     */
    private OperationCallback operationCallbackFor(final BCCategoryCallback callback) {
        return new OperationCallback() {

            @Override
            public void onOperationSuccess(BCOperation operation, Bundle bundle) {
                mCategoryCallback = callback;
                mOperationCallback.onOperationSuccess(operation, bundle);
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {
                mCategoryCallback = callback;
                mOperationCallback.onOperationProgress(operation, bundle);
            }

            @Override
            public void onOperationError(BCOperation operation, BCError error) {
                mCategoryCallback = callback;
                mOperationCallback.onOperationError(operation, error);
            }
        };
    }

    private OperationCallback mOperationCallback = new OperationCallback()
    {
        @Override
        public void onOperationProgress(BCOperation operation, Bundle operationData)
        {
        }
        @Override
        public void onOperationSuccess(BCOperation operation, Bundle operationData)
        {
            // Dispatch by operation type; success for any other type reaches no callback.
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY)
            {
                if (mCategoryCallback != null)
                {
                    mCategoryCallback.onDidUpdateCategory();
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS)
            {
                // Reads the parsed insights from the result bundle under this key.
                BCCategoryInsights categoryInsights = operationData.getParcelable("ValteNorSDK_CATEGORY_INSIGHTS");

                // These values come from the most recent getCategoryInsightsForEndDate call on
                // this object.
                if (mEndDate != null)
                {
                    categoryInsights.setEndDate(mEndDate);
                }
                if (mPeriod != null)
                {
                    categoryInsights.setPeriod(mPeriod);
                }
                if (mDuration != null)
                {
                    categoryInsights.setDuration(mDuration);
                }
                if (mCategoryCallback != null)
                {
                    mCategoryCallback.onDidLoadCategoryInsights(categoryInsights);
                }

            }
        }
        @Override
        public void onOperationError(BCOperation operation, BCError error)
        {

            // Errors from either request type go to the same callback method.
            if (mCategoryCallback != null)
            {
                mCategoryCallback.onDidFailWithError(error);
            }
        }
    };
}
