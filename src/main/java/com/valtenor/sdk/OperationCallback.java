/*
 * Reports a BCOperation's success, error or progress, with a result Bundle, a BCError or a
 * progress Bundle.
 */
package com.valtenor.sdk;

import android.os.Bundle;

interface OperationCallback {

    void onOperationSuccess(BCOperation operation, Bundle resultBundle);

    void onOperationError(BCOperation operation, BCError error);

    void onOperationProgress(BCOperation operation, Bundle progressBundle);
}
