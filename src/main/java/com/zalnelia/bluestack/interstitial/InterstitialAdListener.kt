/*
 * Interstitial callbacks: load and display, each with a failure, then click and dismissal.
 */
package com.zalnelia.bluestack.interstitial

interface InterstitialAdListener {
  fun onAdLoaded()

  fun onAdFailedToLoad(exception: Exception)

  fun onAdDisplayed()

  fun onAdFailedToDisplay(exception: Exception)

  fun onAdClicked()

  fun onAdDismissed()
}
