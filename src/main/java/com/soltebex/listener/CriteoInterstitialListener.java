/*
 * Callbacks for a Criteo interstitial's lifecycle: load, failure, shown, clicked and dismissed.
 */
package com.soltebex.listener;

public interface CriteoInterstitialListener {

    void interstitialCriteoDidLoad();

    void interstitialCriteoDidFail(Exception error);

    void interstitialCriteoDisappear();

    void interstitialCriteoShown();

    void interstitialCriteoClicked();
}
