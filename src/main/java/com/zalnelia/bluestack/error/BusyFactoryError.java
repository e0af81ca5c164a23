/*
 * Error with a fixed message: the factory is busy with another request.
 */
package com.zalnelia.bluestack.error;

public class BusyFactoryError extends AdError {

    public BusyFactoryError() {
        super("The factory is busy with another request");
    }

}
