/*
 * Callbacks from a native ad: a load that succeeded, a load that failed with its exception, and a
 * tap on its registered view.
 */
package com.soltebex.sdk.listener;

import com.soltebex.sdk.nativead.MNGNativeAd;

/**
 * Told when a native ad has loaded, failed to load or been clicked. Called on the main thread.
 */
public interface MNGNativeAdListener {

    void onAdLoaded(MNGNativeAd nativeAd);

    void onError(MNGNativeAd nativeAd, Exception e);

    void onAdClicked(MNGNativeAd nativeAd);
}
