package com.valtenor.sdk;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Background task that GETs base URL + "/" + endpoint, with the parameters appended as a query
 * string, and reports through an ErrorStringCallback that must be set before execution. For
 * endpoint "beacons/42" and parameters {version=latest} the URL is "<base>/beacons/42?version=latest";
 * an endpoint that already carries a query, such as "...?status=x", gets the parameters after "&".
 * Subclasses change the request through request(RestClient) and the success handling through
 * onResponse(RestClient), as HexFirmwareTask does for firmware downloads.
 */
class GetTask extends AsyncTask<Void, Void, Void> {

    /**
     * May be null; doInBackground then reports error code 0 without sending anything.
     */
    private RestClient client;

    private String endpoint;

    private Map<String, String> parameters;

    /**
     * Must be set before execute. Every outcome goes through it, and it is called on the
     * background thread.
     */
    protected ErrorStringCallback callback;

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setCallback(ErrorStringCallback callback) {
        this.callback = callback;
    }

    public GetTask() {
        super();
        // Like the other tasks, the client is fetched once at construction.
        this.client = ServiceLocator.getInstance().getHeaderManager().createResource();
    }

    /**
     * Read when the URL is built, on the background thread, while the client is fetched at
     * construction.
     */
    private String getBaseUrl() {
        return ServiceLocator.getInstance().getHeaderManager().getBaseUrl();
    }

    @Override
    protected Void doInBackground(Void... params) {
        BCError bcError;

        if (client == null) {
            bcError = new BCError(0, "Client Resource is not initialized");
            callback.onError(bcError);
            return null;
        }

        // The URL is built at run time, so setters called after construction but before execute
        // still take effect.
        client.setUrl(buildUrl());

        try {
            // Any exception thrown here or in onResponse ends in the catch below and is reported
            // through onError.
            request(client);

            if (client.getResponse().isSuccessful()) {
                onResponse(client);
            } else {
                bcError = new BCError(client.getResponse().getStatusCode(), "An error occured: " + client.getResponse().getMessage());
                callback.onError(bcError);
            }
        } catch (Exception ex) {
            bcError = new BCError(client.getResponse().getStatusCode(), ex.toString());
            callback.onError(bcError);
        }

        return null;
    }

    /**
     * Sends the request; RestClient records the outcome in getResponse().
     */
    protected void request(RestClient client) {
        client.get();
    }

    /**
     * Called for a 2xx reply. A blank body is reported as an error carrying the status code.
     */
    protected void onResponse(RestClient client) {
        String jsonResult = client.getBody();

        if (!StringUtils.isBlank(jsonResult)) {
            callback.onSuccess(jsonResult);
        } else {
            callback.onError(new BCError(client.getResponse().getStatusCode(), "jsonResult is null"));
        }
    }

    private String buildUrl() {
        StringBuilder url = new StringBuilder(getBaseUrl()).append("/").append(endpoint);

        if (parameters != null) {
            String separator = endpoint != null && endpoint.contains("?") ? "&" : "?";
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                try {
                    url.append(separator)
                            .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append("=")
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not reached in
                    // practice.
                    Logger.Printer.error("BCGetTask", e.toString());
                }
                separator = "&";
            }
        }

        return url.toString();
    }
}
