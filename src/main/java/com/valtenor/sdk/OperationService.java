/*
 * Gives the batch size for each operation type, builds the Bundle for a batch and queues
 * BCOperations.
 */
package com.valtenor.sdk;

import android.os.Bundle;

interface OperationService {

    int getBatchSize(final BCOperation.BCOperationType operationType);

    Bundle buildBundle(final int batchSize, BCOperation.BCOperationType operation);

    void enqueueOperation(BCOperation operation);
}
