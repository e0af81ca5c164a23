/*
 * Error with a fixed message, reported when no network is active.
 */
package com.zalnelia.bluestack.error;

public class InternetError extends AdError {

    public InternetError() {
        super("No internet connection");
    }

}
