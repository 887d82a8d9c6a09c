package com.valtenor.sdk;

/**
 * Returns the username on successful login, or BCError on failure.
 */
interface LoginCallback {
    void onSuccess(String username);

    void onError(BCError error);
}
