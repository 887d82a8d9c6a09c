/*
 * Performs one GET for a single page on the shared executor and reports the outcome to a
 * ConfigCallback from the background thread. The owner sets pagination, URL template and callback
 * before execution, and the page number arrives as the first execute argument. fetchPage fills the
 * template's placeholders, prefixes the header manager's base URL, and maps each outcome to
 * onSuccess or onError.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class BCPaginatorOperation extends AsyncTask {

    private RestClient client;
    private int page;
    private String url;
    private BCPagination pagination;
    private ConfigCallback callback;

    /**
     * Instantiates a new fetch class that performs the actual http request
     */
    public BCPaginatorOperation() {
        // One client per task; if it is null, running the task reports error code 0.
        client = ServiceLocator.getInstance().getHeaderManager().createResource();
        pagination = new BCPagination();
    }

    public void setPagination(final BCPagination pagination) {
        this.pagination = pagination;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setCallback(final ConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(final Object[] objects) {
        return fetchPage((Integer[]) objects);
    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getHeaderManager().getBaseUrl();
    }

    protected Void fetchPage(final Integer... integers) {
        if (integers == null) {
            return null;
        }

        page = integers[0];

        BCError error;
        Logger.Printer.verbose("BCPaginatorOperation", buildPageUrl(page));

        if (client == null) {
            error = new BCError(0, "Client Resource is not initialized");
            this.callback.onError(error);
            return null;
        }
        client.setUrl(getBaseUrl() + "/" + buildPageUrl(page));

        try {
            // The callback runs inside this try, so an exception thrown while it handles a reply
            // is caught below and reported through onError as well.
            client.get();
            if (client.getResponse().isSuccessful()) {
                String jsonResult = client.getBody();
                if (!StringUtils.isBlank(jsonResult)) {
                    this.callback.onSuccess(jsonResult);
                } else {
                    error = new BCError(client.getResponse().getStatusCode(), "jsonResult is null");
                    this.callback.onError(error);
                    return null;
                }
            } else {
                error = new BCError(client.getResponse().getStatusCode(), "An error occured: "+client.getResponse().getMessage());
                this.callback.onError(error);
                return null;
            }
        } catch (final Exception exception) {
            // -1 marks a failure before any response arrived; otherwise the response's status code
            // is kept.
            if (client.getResponse() == null) {
                error = new BCError(-1, exception.toString());
            } else {
                error = new BCError(client.getResponse().getStatusCode(), exception.toString());
            }
            this.callback.onError(error);
        }

        return null;
    }

    /**
     * A page or page size of 0 drops that query pair:
     * "sites?page=:currentPage&perPage=:perPage&teamID=x" with page 0 and perPage 0 becomes
     * "sites?teamID=x", while page 3 and perPage 20 give "sites?page=3&perPage=20&teamID=x".
     */
    private String buildPageUrl(final int page) {
        String url = this.url;
        if (!StringUtils.isBlank(url)) {
            url = url.replace("page=:currentPage", "page=" + page).replace("perPage=:perPage", "perPage=" + pagination.getPerPage());
        }

        if (page == 0) {
            url = url.replace("&page=" + page, "").replace("page=" + page + "&", "").replace("page=" + page, "");
        }

        if (pagination.getPerPage() == 0) {
            url = url.replace("&perPage=" + pagination.getPerPage(), "").replace("perPage=" + pagination.getPerPage() + "&", "").replace("perPage=" + pagination.getPerPage(), "");
        }

        return url;
    }
}
