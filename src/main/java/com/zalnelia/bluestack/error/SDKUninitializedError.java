/*
 * Error with a fixed message: the SDK has not been initialized.
 */
package com.zalnelia.bluestack.error;

public class SDKUninitializedError extends AdError {

    public SDKUninitializedError() {
        super("The SDK is not initialized");
    }

}
