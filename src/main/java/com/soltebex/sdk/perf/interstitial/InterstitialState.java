/*
 * Both fields are static, so only one shown interstitial is held at a time. The private
 * constructor keeps the class from being instantiated.
 */
package com.soltebex.sdk.perf.interstitial;

import com.soltebex.sdk.perf.request.MNGRequestAdResponse;

/**
 * Hands the ad being shown full screen, and the broadcast action its launcher listens on, from
 * the launcher to the ad activity. Each show overwrites them.
 */
public class InterstitialState {

    public static String eventAction;

    public static MNGRequestAdResponse adResponse;

    private InterstitialState() {
    }
}
