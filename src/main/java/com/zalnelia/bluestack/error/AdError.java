/*
 * Carries only a message; every error class in this package extends it.
 */
package com.zalnelia.bluestack.error;

/**
 * Base of every error the SDK reports to its listeners.
 */
public class AdError extends Exception {

    public AdError(String message) {
        super(message);
    }
}
