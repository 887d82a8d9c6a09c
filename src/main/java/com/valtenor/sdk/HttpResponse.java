package com.valtenor.sdk;

/**
 * Status line of one REST reply, as RestClient records it. Code -1 means no reply was received
 * (bad URL, no headers, I/O failure); the message then holds the exception text.
 */
class HttpResponse {

    private final int statusCode;
    private final String message;

    public HttpResponse(final int statusCode, final String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Any 2xx code counts as success.
     */
    public boolean isSuccessful() {
        // 299 counts as success and 300 does not, so redirects and the -1 no-reply code are
        // failures.
        return statusCode >= 200 && statusCode < 300;
    }
}
