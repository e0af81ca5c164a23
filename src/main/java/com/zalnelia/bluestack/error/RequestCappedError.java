/*
 * Error with a caller-given message, which names the count, like "2 of 2".
 */
package com.zalnelia.bluestack.error;

public class RequestCappedError extends AdError {

    public RequestCappedError(String message) {
        super(message);
    }
}
