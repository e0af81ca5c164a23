/*
 * The same callbacks as the interstitial listener, plus onEarnedReward for the reward the user
 * earned.
 */
package com.zalnelia.bluestack.rewarded

interface RewardedAdListener {
  fun onAdLoaded()

  fun onAdFailedToLoad(exception: Exception)

  fun onAdDisplayed()

  fun onAdFailedToDisplay(exception: Exception)

  fun onAdClicked()

  fun onAdDismissed()

  /**
   * The reward is null when the ad server gave none.
   */
  fun onEarnedReward(reward: Reward?)
}
