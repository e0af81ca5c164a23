package com.soltebex.nativead;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * The NativeAdTracker defines methods to be called for tracking the impression and click of the ad.
 */

public interface NativeAdTracker {
    /**
     *
     * Notifies the SDK of the ad impression.
     *
     * @param networkExtra bundle of network level extras
     */
    void recordImpression(@NonNull Bundle networkExtra);

    /**
     *
     * Notifies the SDK of the ad click.
     *
     * @param networkExtra bundle of network level extras
     */
    void performClick(@NonNull Bundle networkExtra);

    /**
     * Registers the listener told of impressions. Unlike the bundle parameters above, this
     * parameter carries no nullability annotation.
     */
    void setNativeAdImpressionListener(NativeAdImpressionListener nativeAdImpressionListener);
}
