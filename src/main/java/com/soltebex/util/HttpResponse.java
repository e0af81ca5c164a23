package com.soltebex.util;

/**
 * headerValue holds whichever header the request asked for: "Expires" for get, or the field named in
 * post. It is null when the server sent no such header.
 */
public class HttpResponse {
    private int responseCode;
    private String responseBody;
    private String headerValue;

    public HttpResponse(int responseCode, String responseBody, String headerValue) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
        this.headerValue = headerValue;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    @Override
    public String toString() {
        return "HttpResponse [responseCode=" + responseCode
                + ", responseBody=" + responseBody + ", headerValue=" + headerValue
                + "]";
    }
}
