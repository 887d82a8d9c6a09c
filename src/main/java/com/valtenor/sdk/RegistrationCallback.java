package com.valtenor.sdk;

/**
 * Returns the username on successful registration, or BCError on failure.
 */
interface RegistrationCallback {
    void onSuccess(String username);

    void onError(BCError error);
}
