/*
 * Sends a JSON payload by HTTP PUT to the base URL, followed by a slash and the endpoint, and
 * reports through a RegistrationCallback on the AsyncTask background thread. It makes the same
 * checks and uses the same error codes as the POST task. In addition, it rewrites the message of
 * 400 and 422 responses from the server's JSON error body.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class PutTask extends AsyncTask<Void, Void, Void> {
    private RestClient client;

    private String endpoint;

    private RegistrationCallback callback;

    private JSONObject payload;

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setCallback(RegistrationCallback callback) {
        this.callback = callback;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public PutTask() {
        super();
        this.client = ServiceLocator.getInstance().getHeaderManager().createResource();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return put(params);
    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getHeaderManager().getBaseUrl();
    }

    protected Void put(Void... params) {

        BCError bcError;

        // The payload comes from setPayload, not from execute arguments, which is why execute is
        // called with none.
        if (payload == null) {
            bcError = new BCError(0, "JSON object is null");
            callback.onError(bcError);
            return null;
        }

        Logger.Printer.debug("BCPutOperation", "putting %s", payload);

        if (client != null) {
            client.setUrl(getBaseUrl() + "/" + this.endpoint);

            try {
                client.put(payload);
                if (client.getResponse().isSuccessful()) {
                    String jsonResult = client.getBody();

                    if (jsonResult != null) {
                        callback.onSuccess(jsonResult);
                    } else {
                        bcError = new BCError(client.getResponse().getStatusCode(), "jsonResult is null");
                        callback.onError(bcError);
                    }

                } else {
                    bcError = new BCError(client.getResponse().getStatusCode(), "An error occured: " + client.getResponse().getMessage());
                    // For 400 or 422 the body is read as a map. A body with message "Invalid" and
                    // a validationErrors entry gives "Error: Invalid " followed by that entry's
                    // toString. If parsing or the String cast throws, the outer catch replaces
                    // this error with one built from the exception text and the same status.
                    if (bcError.getStatusCode() == 400 || bcError.getStatusCode() == 422) {
                        String jsonResult = client.getBody();

                        if (jsonResult != null) {
                            Map<String, Object> hashMap = GsonProvider.getGson().fromJson(jsonResult, HashMap.class);
                            if (hashMap != null) {
                                String errorMessage = (String) hashMap.get("message");
                                if (hashMap.containsKey("validationErrors")) {
                                    errorMessage += " " + hashMap.get("validationErrors").toString();
                                }
                                bcError.setMessage("Error: " + errorMessage);
                            }
                        }
                    }
                    callback.onError(bcError);
                }
            } catch (Exception ex) {
                // A null response means the request failed before any reply, reported as status
                // -1.
                if (client.getResponse() == null) {
                    bcError = new BCError(-1, ex.toString());
                } else {
                    bcError = new BCError(client.getResponse().getStatusCode(), ex.toString());
                }
                callback.onError(bcError);
            }
        } else {
            // Status 0 marks a local failure where no request was sent.
            bcError = new BCError(0, "Client Resource is not initialized");
            callback.onError(bcError);
        }

        return null;
    }
}
