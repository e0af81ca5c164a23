/*
 * Receives ad-request responses through one callback per ad format (banner, interstitial, infeed,
 * rewarded video, native), each carrying an MNGRequestAdResponse.
 */
package com.soltebex.listener;

import com.soltebex.sdk.perf.request.MNGRequestAdResponse;

public interface BluestackPerfListener {

    public abstract void bannerAdResponse(MNGRequestAdResponse response);

    public abstract void interstitialAdResponse(MNGRequestAdResponse response);

    public abstract void infeedAdResponse(MNGRequestAdResponse response);

    public abstract void rewardedVideoAdResponse(MNGRequestAdResponse response);

    public abstract void nativeAdResponse(MNGRequestAdResponse response);
}
