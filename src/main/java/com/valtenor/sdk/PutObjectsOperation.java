/*
 * Runs a PUT of a JSON payload as a BCOperation, using the operation's identifier as the endpoint.
 * The PutTask's callback is turned into operation success or error for the listener given to
 * execute. On success the listener receives a Bundle, created lazily if none was set; the response
 * body itself is not passed on.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import org.json.JSONObject;

class PutObjectsOperation extends BCOperation {
    private OperationCallback listener;

    private JSONObject payload;

    private PutTask putTask;

    private Bundle bundle;

    public Bundle getBundle() {
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    private RegistrationCallback taskListener = new RegistrationCallback() {
        @Override
        public void onSuccess(String json) {
            Bundle bundle = getBundle();
            PutObjectsOperation.this.listener.onOperationSuccess(PutObjectsOperation.this, bundle);
        }

        @Override
        public void onError(BCError bcError) {
            PutObjectsOperation.this.listener.onOperationError(PutObjectsOperation.this, bcError);
        }
    };

    public PutObjectsOperation() {
        super();
    }

    public void execute(OperationCallback operationListener) {
        final String TAG = "BCPutObjectsRequestOperation";

        Logger.Printer.debug(TAG, "Executing operation %s", getType());

        this.listener = operationListener;

        this.putTask = new PutTask();
        this.putTask.setEndpoint(this.getIdentifier());
        this.putTask.setCallback(this.taskListener);

        // The task is started only when a payload has been set.
        if (payload != null) {
            this.putTask.setPayload(payload);
            this.putTask.executeOnExecutor(TaskExecutors.EXECUTOR);
        }
    }

    @Override
    synchronized public void cancel() {
        if (this.putTask != null) {
            this.putTask.cancel(true);
        }

        // The state becomes cancelled even when no task was started. cancel(true) lets the running
        // request thread be interrupted.
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
