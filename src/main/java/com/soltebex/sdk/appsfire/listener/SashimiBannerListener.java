package com.soltebex.sdk.appsfire.listener;

import com.soltebex.sdk.appsfire.SashimiBannerView;

/**
 * Told when a SashimiBannerView shows an ad, when the ad is clicked and when loading fails.
 */
public interface SashimiBannerListener {

    void onAdLoaded(SashimiBannerView bannerView);

    void onAdClicked(SashimiBannerView bannerView);

    void onAdFailed(SashimiBannerView bannerView, Exception e);
}
