/*
 * Error for a request that ran out of time; the message defaults to "Time out".
 */
package com.zalnelia.bluestack.error;

public class TimeOutError extends AdError {

    public TimeOutError() {
        super("Time out");
    }

    public TimeOutError(String message) {
        super(message);
    }
}
