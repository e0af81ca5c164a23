/*
 * Receives a banner's lifecycle: first load with its height in dp, refreshes, resizes, clicks and
 * failures.
 */
package com.zalnelia.bluestack.banner

import com.zalnelia.bluestack.util.Size

interface BannerViewListener {
  fun onAdLoad(heightDp: Int)

  fun onAdFailToLoad(exception: Exception)

  fun onResize(size: Size)

  fun onAdRefresh()

  fun onAdFailToRefresh(exception: Exception)

  fun onAdClick()
}
