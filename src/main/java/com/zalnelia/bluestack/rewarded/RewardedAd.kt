package com.zalnelia.bluestack.rewarded

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.zalnelia.bluestack.AdState
import com.zalnelia.bluestack.AdsFactoryProvider
import com.zalnelia.bluestack.RequestOptions
import com.soltebex.SolteBexFactory
import com.soltebex.listener.MAdvertiseRewardedVideoListener
import com.soltebex.models.MAdvertiseVideoReward

/**
 * Rewarded ad class
 */
class RewardedAd(
    activity: Activity,
    adUnitId: String,
) {

    @get:VisibleForTesting
    @set:VisibleForTesting
    var adState: AdState = AdState.NONE

    @get:VisibleForTesting
    @get:JvmName("getSolteBexFactory")
    var solteBexFactory: SolteBexFactory? = null
        private set

    @get:VisibleForTesting
    var rewardedAdListener: RewardedAdListener? = null
        private set

    /**
     * @return the ad unit id associated with this ad.
     */
    val adUnitId: String
        get() = solteBexFactory?.placementId ?: ""

    init {
        solteBexFactory = AdsFactoryProvider.createFactory(activity)
        solteBexFactory?.setPlacementId(adUnitId)
        // Events reach only a listener set through setRewardedAdListener; until then they are
        // dropped.
        solteBexFactory?.setRewardedVideoListener(object : MAdvertiseRewardedVideoListener {
            override fun onRewardedVideoError(adException: Exception) {
                // An error while LOADED counts as a display failure, otherwise as a load failure.
                // Both reset to NONE so load can run again.
                if (adState == AdState.LOADED) {
                    adState = AdState.NONE
                    rewardedAdListener?.onAdFailedToDisplay(adException)
                } else {
                    adState = AdState.NONE
                    rewardedAdListener?.onAdFailedToLoad(adException)
                }
            }

            override fun onRewardedVideoLoaded() {
                adState = AdState.LOADED
                rewardedAdListener?.onAdLoaded()
            }

            override fun onRewardedVideoClicked() {
                rewardedAdListener?.onAdClicked()
            }

            // Closing resets to NONE, so isReady is false until another load completes.
            override fun onRewardedVideoClosed() {
                adState = AdState.NONE
                rewardedAdListener?.onAdDismissed()
            }

            override fun onRewardedVideoAppeared() {
                rewardedAdListener?.onAdDisplayed()
            }

            override fun onUserRewardEarned(videoReward: MAdvertiseVideoReward?) {
                if (videoReward != null) {
                    rewardedAdListener?.onEarnedReward(
                        Reward(
                            videoReward.amount,
                            videoReward.type
                        )
                    )
                } else {
                    // A null reward is still reported through onEarnedReward, as null.
                    rewardedAdListener?.onEarnedReward(null)
                }
            }

        })
    }

    /**
     * Sends an ad request to load the rewarded ad served from a rewarded ad provider.
     * @param requestOptions optional request options passed to the ad provider
     */
    fun load(requestOptions: RequestOptions? = null) {
        // A load already in progress is ignored without any callback. From NONE or LOADED, a new
        // request starts.
        if (adState == AdState.LOADING) {
            return
        }

        adState = AdState.LOADING

        solteBexFactory?.loadRewardedVideo(requestOptions?.toMNGPreference())
    }

    fun setRewardedAdListener(rewardedAdListener: RewardedAdListener) {
        this.rewardedAdListener = rewardedAdListener
    }

    /**
     * Shows the rewarded ad
     * If the ad is not ready, call [isReady] before calling this.
     * Once rewarded has shown then a new request should be made for that rewarded
     * otherwise a call to show will not be made
     */
    fun show() {
        // If the ad is not ready, the listener gets onAdFailedToDisplay instead of a throw, and
        // the factory is never asked to show.
        if (isReady()) {
            solteBexFactory?.showRewardedVideo()
        } else {
            rewardedAdListener?.onAdFailedToDisplay(Exception("Ad is not ready"))
        }
    }

    /**
     * @return true if the ad is ready to be displayed. false otherwise.
     */
    fun isReady(): Boolean {
        return adState == AdState.LOADED
    }

    /**
     * Destroys this ad. Once this is called we can no longer use this object.
     * This is important to call to avoid memory leaks.
     */
    fun destroy() {
        // After this, load and show reach no factory and no listener, so they do nothing.
        solteBexFactory?.releaseMemory()
        solteBexFactory = null
        rewardedAdListener = null
        adState = AdState.NONE
    }
}
