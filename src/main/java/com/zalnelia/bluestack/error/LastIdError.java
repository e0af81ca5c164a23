/*
 * Error for a placement whose earlier request is still pending.
 */
package com.zalnelia.bluestack.error;

public class LastIdError extends AdError {

    public LastIdError() {
        super("A request for this placement is already pending");
    }

}
