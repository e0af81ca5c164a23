/*
 * Error whose message is just the name of the missing adapter.
 */
package com.zalnelia.bluestack.error;

public class AdapterNotFoundError extends AdError {

    public AdapterNotFoundError(String adapterName) {
        super(adapterName);
    }
}
