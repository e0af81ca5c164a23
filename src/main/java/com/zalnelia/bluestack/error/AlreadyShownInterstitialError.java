/*
 * Error whose fixed message says an interstitial is already shown.
 */
package com.zalnelia.bluestack.error;

public class AlreadyShownInterstitialError extends AdError {

    public AlreadyShownInterstitialError() {
        super("An interstitial is already shown");
    }

}
