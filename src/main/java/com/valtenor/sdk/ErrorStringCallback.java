/*
 * Reports an outcome: a message on success, a BCError on failure.
 */
package com.valtenor.sdk;

interface ErrorStringCallback {
    void onSuccess(String message);

    void onError(BCError bcerror);
}
