/*
 * Sends one HTTP DELETE to the header manager's base URL joined with a path, and reports the
 * outcome through a ResultCallback. The RestClient is taken from the header manager when the task
 * is built. setPath and setCallback must both be called before the task is executed.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class DeleteTask extends AsyncTask<Void, Void, Void> {

    private ResultCallback callback;
    private RestClient clientResource;
    private String path;

    public void setPath(String path) {
        this.path = path;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public DeleteTask() {
        clientResource = ServiceLocator.getInstance().getHeaderManager().createResource();
    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getHeaderManager().getBaseUrl();
    }

    /**
     * The callback is invoked here, on the background thread, because the task defines no
     * onPostExecute.
     */
    @Override
    protected Void doInBackground(Void... params) {
        Logger.Printer.debug("BCDeleteOperation", "deleting %s/%s", getBaseUrl(), path);
        if (clientResource == null) {
            BCError bcError = new BCError(0, "Client Resource is not initialized");
            callback.onError(bcError);
            return null;
        }

        // Example: base B and path items/7 give B/items/7.
        clientResource.setUrl(getBaseUrl() + "/" + path);

        try {
            clientResource.delete();

            if (clientResource.getResponse().isSuccessful()) {
                callback.onSuccess();
            } else {
                BCError bcError = new BCError(clientResource.getResponse().getStatusCode(), "An error occured: " + clientResource.getResponse().getMessage());
                callback.onError(bcError);
            }
        } catch (Exception e) {

            BCError bcError;
            // A failure before any response maps to code -1; otherwise the response's status code
            // is kept together with the exception text.
            if (clientResource.getResponse() == null) {
                bcError = new BCError(-1, e.toString());
            } else {
                bcError = new BCError(clientResource.getResponse().getStatusCode(), e.toString());
            }

            callback.onError(bcError);
        }

        return null;
    }
}
