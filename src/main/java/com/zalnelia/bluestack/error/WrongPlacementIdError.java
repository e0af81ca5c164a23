/*
 * Error with a fixed message for a placement id the request cannot use.
 */
package com.zalnelia.bluestack.error;

public class WrongPlacementIdError extends AdError {

    public WrongPlacementIdError() {
        super("Wrong placement id");
    }

}
