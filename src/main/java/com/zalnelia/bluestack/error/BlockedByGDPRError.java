/*
 * Error with a fixed message: the user's consent blocked the request.
 */
package com.zalnelia.bluestack.error;

public class BlockedByGDPRError extends AdError {

    public BlockedByGDPRError() {
        super("Blocked by the user's consent");
    }

}
