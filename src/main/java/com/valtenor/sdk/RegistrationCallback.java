package com.valtenor.sdk;

/**
 * Returns the response body of a PUT on success, or BCError on failure.
 */
interface RegistrationCallback {
    void onSuccess(String jsonResult);

    void onError(BCError error);
}
