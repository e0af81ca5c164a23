package com.soltebex.listener;

/**
 * Interstitial lifecycle callbacks; interstitialDidLoad means the ad can now be shown, and
 * interstitialDisappear follows its close.
 */
public interface MNGInterstitialListener {

    /**
     * User should override this callback when the Interstitial is ready to be
     * shown.
     */
    void interstitialDidLoad();

    /**
     * User should override this callback to receive interstitial error.
     *
     * @param error
     */
    void interstitialDidFail(Exception error);

    /**
     * User should override this callback when the Interstitial is close.
     */
    void interstitialDisappear();

    /**
     * User should override this callback when the Interstitial is Displayed.
     */
    void interstitialDidShown();
}
