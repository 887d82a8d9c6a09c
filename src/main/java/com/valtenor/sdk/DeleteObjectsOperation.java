/*
 * Wraps one DELETE request as an operation. execute stores the caller's callback and starts a
 * DeleteTask for getIdentifier(). taskListener turns success into a progress report and passes
 * errors through unchanged; cancel stops the task.
 */
package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Runs one DELETE for getIdentifier() on the shared executor and reports the result through the
 * callback passed to execute.
 */
class DeleteObjectsOperation extends BCOperation {

    private OperationCallback operationCallback;
    private DeleteTask deleteTask;

    private Bundle extras;

    /**
     * Created lazily, so a null stored through setExtras is replaced by a fresh empty Bundle on
     * the next call.
     */
    public Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public DeleteObjectsOperation() {
    }

    public void execute(OperationCallback operationListener) {

        Logger.Printer.debug("BCDeleteObjectsRequestOperation", "Executing operation %s", getType());

        // Stored before the task starts, because taskListener reads it from the executor thread
        // once the request finishes.
        this.operationCallback = operationListener;
        deleteTask = new DeleteTask();
        deleteTask.setPath(getIdentifier());
        deleteTask.setCallback(taskListener);
        deleteTask.executeOnExecutor(TaskExecutors.EXECUTOR);
    }

    private ResultCallback taskListener = new ResultCallback() {

        @Override
        public void onSuccess() {
            Bundle extra = DeleteObjectsOperation.this.getExtras();
            // Success is reported as progress, not completion, with the operation type stored
            // under this key in the shared extras.
            extra.putSerializable("ValteNorSDK_OPERATION_TYPE", DeleteObjectsOperation.this.getType());
            operationCallback.onOperationProgress(DeleteObjectsOperation.this, extra);
        }

        @Override
        public void onError(BCError error) {
            operationCallback.onOperationError(DeleteObjectsOperation.this, error);
        }
    };


    @Override
    public synchronized void cancel() {
        // Null until execute runs, so cancelling before that only changes the state.
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }

        setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
