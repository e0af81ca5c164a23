/*
 * Error whose fixed message says a rewarded video is already shown.
 */
package com.zalnelia.bluestack.error;

public class AlreadyShownRewardedError extends AdError {

    public AlreadyShownRewardedError() {
        super("A rewarded video is already shown");
    }

}
