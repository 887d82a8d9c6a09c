/*
 * Sends one JSON object by HTTP POST to the base URL, followed by a slash and the endpoint, and
 * reports through a LoginCallback. The endpoint and callback are read when the task runs, so they
 * have to be set before execute. The task's Void result is always null, so the outcome reaches
 * callers only through onSuccess or onError. Both run on the AsyncTask background thread, not the
 * main thread.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import org.json.JSONObject;

class PostTask extends AsyncTask<JSONObject, Void, Void> {

    private RestClient client;

    private String endpoint;

    private LoginCallback callback;

    private JSONObject payload;

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    public PostTask() {
        super();
        // The REST client is created when the task is built, but a missing client is reported only
        // once the task runs.
        this.client = ServiceLocator.getInstance().getHeaderManager().createResource();
    }

    @Override
    protected Void doInBackground(JSONObject... params) {
        return post(params);
    }

    private String getBaseUrl(){
        return ServiceLocator.getInstance().getHeaderManager().getBaseUrl();
    }

    protected Void post(JSONObject... params) {

        BCError bcError;

        if(params != null){
            // Only the first argument is sent; further objects passed to execute are ignored.
            payload = params[0];

            if(payload == null){
                bcError = new BCError(0, "JSON object is null");
                callback.onError(bcError);
                return null;
            }
        }

        else {
            bcError = new BCError(0, "params is null");
            callback.onError(bcError);
            return null;
        }

        Logger.Printer.debug("BCPostOperation", "posting %s", payload);

        if(client != null) {
            client.setUrl(getBaseUrl() + "/" + endpoint);

            try {

                client.post(payload);

                if (client.getResponse().isSuccessful()) {
                    String jsonResult = client.getBody();

                    if(jsonResult != null) {
                        callback.onSuccess(jsonResult);
                    } else {
                        bcError = new BCError(client.getResponse().getStatusCode(), "jsonResult is null");
                        callback.onError(bcError);
                    }

                } else {

                    bcError = new BCError(client.getResponse().getStatusCode(), "An error occured: " + client.getResponse().getMessage());
                    callback.onError(bcError);
                }
            } catch (Exception ex) {
                // Status -1 marks a failure before any response arrived. Status 0 marks a local
                // check failing, and other codes come from the HTTP response.
                if (client.getResponse() == null) {
                    bcError = new BCError(-1, ex.toString());
                }else {
                    bcError = new BCError(client.getResponse().getStatusCode(), ex.toString());
                }

                callback.onError(bcError);
            }

        } else {

            bcError = new BCError(0, "Client Resource is not initialized");
            callback.onError(bcError);
        }

        return null;
    }
}
