/*
 * Error with a fixed message: the interstitial could not be shown.
 */
package com.zalnelia.bluestack.error;

public class NotShownInterstitialError extends AdError {

    public NotShownInterstitialError() {
        super("The interstitial could not be shown");
    }

}
