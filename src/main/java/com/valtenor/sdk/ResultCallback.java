/*
 * Signals success with no value, or failure with a BCError.
 */
package com.valtenor.sdk;

interface ResultCallback {
    void onSuccess();

    void onError(BCError bcError);
}
