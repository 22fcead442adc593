/*
 * Keeps the status and body of one response unchanged; a 204, for example, is not reported as
 * success even with an empty body.
 */
package com.evdedex.mobile.android.model;

import java.net.HttpURLConnection;

/**
 * Status and body of a visit server response.
 */
public class LPMobileHttpResponse {

    private final int statusCode;
    private final String body;

    public LPMobileHttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    // only 200 counts as success
    public boolean isSuccess() {
        return statusCode == HttpURLConnection.HTTP_OK;
    }

    public String getBody() {
        return body;
    }
}
