package com.valtenor.sdk;

/**
 * Returns a custom field on success, or BCError on failure.
 */
interface ConfigCallback {
    void onSuccess(String customField);

    void onError(BCError error);
}
