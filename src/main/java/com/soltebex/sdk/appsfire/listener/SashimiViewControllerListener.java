package com.soltebex.sdk.appsfire.listener;

import com.soltebex.sdk.appsfire.SashimiViewController;

/**
 * Told when the ad view of a SashimiViewController is loaded and when it is clicked.
 */
public interface SashimiViewControllerListener {

    void onAdLoaded(SashimiViewController controller);

    void onAdClicked(SashimiViewController controller);
}
