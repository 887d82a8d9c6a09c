package com.valtenor.sdk;

/**
 * Returns the response body of a page GET on success, or BCError on failure.
 */
interface ConfigCallback {
    void onSuccess(String jsonResult);

    void onError(BCError error);
}
