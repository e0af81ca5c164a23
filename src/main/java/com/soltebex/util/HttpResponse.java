package com.soltebex.util;

/**
 * expires holds whichever header the request asked for: "Expires" for get, or the field named in
 * post. It is null when the server sent no such header.
 */
public class HttpResponse {
    private int responseCode;
    private String responseBody;
    private String expires;

    public HttpResponse(int responseCode, String responseBody, String expires) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
        this.expires = expires;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getExpires() {
        return expires;
    }

    @Override
    public String toString() {
        return "ResponseObject [responseCode=" + responseCode
                + ", responseBody=" + responseBody + ", expires=" + expires
                + "]";
    }
}
