package com.valtenor.sdk;

/**
 * Results of category api requests made through BCCategoryApi.
 */
public interface BCCategoryCallback {

    void onDidUpdateCategory();

    void onDidLoadCategoryInsights(BCCategoryInsights categoryInsights);

    /**
     * Called instead of a result when either request fails.
     */
    void onDidFailWithError(BCError error);
}
