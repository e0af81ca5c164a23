/*
 * Error for an empty answer; the message defaults to "No ad" unless one is given.
 */
package com.zalnelia.bluestack.error;

public class NoAdError extends AdError {

    public NoAdError() {
        super("No ad");
    }

    public NoAdError(String message) {
        super(message);
    }
}
