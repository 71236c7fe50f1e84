/*
 * Holds one call's outcome without changing it. The code is either an HTTP status or one of Http's
 * negative failure values. isSuccess is the only logic, and ApiGateway uses it after ruling out
 * those negative values.
 */
package com.prilenex.android.service.api.impl;

import org.apache.http.Header;

/**
 * The status code, headers and body of one API call. Http uses the code -2 for a timeout and -1
 * for any other I/O failure; those responses have null headers and body.
 */
public class ApiResponse {
    private final int responseCode;
    /**
     * The array is stored as passed in and not copied.
     */
    private final Header[] headers;
    private final String responseBody;

    public ApiResponse(int responseCode, Header[] headers, String responseBody) {
        this.responseCode = responseCode;
        this.headers = headers;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccess() {
        // Negative failure codes and any 3xx, 4xx or 5xx status give false; for example 204 is
        // true and 300 is false.
        return responseCode >= 200 && responseCode < 300;
    }
}
