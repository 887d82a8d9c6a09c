package com.valtenor.sdk;

/**
 * Returns the response body of a POST on success, or BCError on failure.
 */
interface LoginCallback {
    void onSuccess(String jsonResult);

    void onError(BCError error);
}
