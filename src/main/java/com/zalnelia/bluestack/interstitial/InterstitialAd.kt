/*
 * Wraps one SDK factory as an interstitial ad with a small state machine: load moves NONE to
 * LOADING, the SDK's load callback moves it to LOADED, and dismissal returns it to NONE. SDK
 * callbacks are forwarded to the app listener, which is read at call time, so a listener set after
 * load still receives them. destroy releases the factory, after which every factory call is
 * skipped through safe calls.
 */
package com.zalnelia.bluestack.interstitial

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.zalnelia.bluestack.AdState
import com.zalnelia.bluestack.AdsFactoryProvider
import com.zalnelia.bluestack.RequestOptions
import com.soltebex.SolteBexFactory
import com.soltebex.listener.MNGInterstitialListener

class InterstitialAd(
    activity: Activity,
    adUnitId: String,
) {
    private var solteBexFactory: SolteBexFactory? = AdsFactoryProvider.createFactory(activity)
    private var interstitialAdListener: InterstitialAdListener? = null
    private var adState: AdState = AdState.NONE

    init {
        solteBexFactory?.placementId = adUnitId
        solteBexFactory?.setInterstitialListener(
            object : MNGInterstitialListener {
                override fun interstitialDidLoad() {
                    adState = AdState.LOADED
                    interstitialAdListener?.onAdLoaded()
                }

                override fun interstitialDidFail(adsException: Exception) {
                    // A failure after a successful load is treated as a display failure and keeps
                    // the LOADED state; otherwise it is a load failure and the state resets so
                    // load can be retried.
                    if (adState == AdState.LOADED) {
                        interstitialAdListener?.onAdFailedToDisplay(adsException)
                    } else {
                        adState = AdState.NONE
                        interstitialAdListener?.onAdFailedToLoad(adsException)
                    }
                }

                override fun interstitialDisappear() {
                    adState = AdState.NONE
                    interstitialAdListener?.onAdDismissed()
                }

                override fun interstitialDidShown() {
                    interstitialAdListener?.onAdDisplayed()
                }
            },
        )

        solteBexFactory?.setClickListener {
            interstitialAdListener?.onAdClicked()
        }
    }

    /**
     * Returns an empty string once destroy has released the factory.
     */
    fun getAdUnitId(): String = solteBexFactory?.placementId ?: ""

    fun load(requestOptions: RequestOptions? = null) {
        // Only an in-flight load is ignored; calling load while LOADED starts a fresh load and
        // isReady turns false until it completes.
        if (adState == AdState.LOADING) return

        adState = AdState.LOADING

        if (requestOptions != null) {
            solteBexFactory?.loadInterstitial(requestOptions.toMNGPreference(), false)
        } else {
            solteBexFactory?.loadInterstitial(false)
        }
    }

    fun setInterstitialAdListener(interstitialAdListener: InterstitialAdListener) {
        this.interstitialAdListener = interstitialAdListener
    }

    fun isReady(): Boolean = adState === AdState.LOADED

    fun show() {
        if (isReady()) {
            solteBexFactory?.displayInterstitial()
        } else {
            // Not loaded: the SDK is not asked to display, and the listener gets a display failure
            // instead.
            interstitialAdListener?.onAdFailedToDisplay(Exception("Ad is not ready"))
        }
    }

    fun destroy() {
        solteBexFactory?.releaseMemory()
        solteBexFactory = null
        interstitialAdListener = null
        adState = AdState.NONE
    }

    @VisibleForTesting
    internal fun setAdState(adState: AdState) {
        this.adState = adState
    }

    @VisibleForTesting
    internal fun getInterstitialAdListener(): InterstitialAdListener? = interstitialAdListener

    @VisibleForTesting
    internal fun getSolteBexFactory(): SolteBexFactory? = solteBexFactory
}
