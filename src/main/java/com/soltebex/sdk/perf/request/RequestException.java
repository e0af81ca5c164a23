/*
 * Two constructors, one that takes a cause, so the low-level error stays reachable through
 * getCause when a request fails.
 */
package com.soltebex.sdk.perf.request;

/**
 * Failure of an ad request ("No fill", "Server error", "Network error", "Internal error").
 * Unchecked, because parseBody and fetch throw it without a throws clause.
 */
public class RequestException extends RuntimeException {

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
