/*
 * Frame layout that hosts one banner ad. It owns a SolteBexFactory built at construction and
 * forwards the factory's load, resize, refresh and click callbacks to an optional
 * BannerViewListener. Load progress is tracked in adState. Placement id and size come from XML
 * attributes or setters and are read at each load. destroy drops the factory and listener, which
 * are not rebuilt afterwards.
 */
package com.zalnelia.bluestack.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.zalnelia.bluestack.AdState
import com.zalnelia.bluestack.AdsFactoryProvider
import com.zalnelia.bluestack.RequestOptions
import com.zalnelia.bluestack.util.Size
import com.soltebex.SolteBexFactory
import com.soltebex.listener.MNGBannerListener
import com.soltebex.listener.MNGRefreshListener
import com.soltebex.util.MNGFrame

class BannerView : FrameLayout {

  private var placementId: String = ""
  private var adSize: AdSize = AdSize.BANNER
  private var solteBexFactory: SolteBexFactory? = null
  private var adState: AdState = AdState.NONE
  private var bannerViewListener: BannerViewListener? = null

  constructor(context: Context) : super(context)

  constructor(
    context: Context,
    attrs: AttributeSet,
  ) : super(context, attrs) {
    placementId = AttributeReader.readPlacementId(attrs)
    adSize = AttributeReader.readAdSize(attrs)
  }

  /**
   * This block runs before either constructor's body, so the attribute values read in the
   * two-argument constructor are assigned after the factory and its listeners exist.
   */
  init {
    solteBexFactory = AdsFactoryProvider.createFactory(context)

    solteBexFactory?.setBannerListener(object : MNGBannerListener {
      override fun bannerDidLoad(adView: View, preferredHeightDP: Int) {
        adState = AdState.LOADED
        // Earlier ad views are cleared so only the newest ad is shown.
        removeAllViews()
        val params = LayoutParams(
          LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT
        ).apply {
          // The ad is wrapped to its own size and pinned bottom-center inside the frame.
          this.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        addView(adView, params)
        bannerViewListener?.onAdLoad(preferredHeightDP)
      }

      override fun bannerDidFail(adsException: Exception) {
        // The state resets to NONE so a later load is accepted; staying LOADING would block every
        // further load.
        adState = AdState.NONE
        bannerViewListener?.onAdFailToLoad(adsException)
      }

      override fun bannerResize(frame: MNGFrame) {
        // Only the frame's width and height reach the host, as a Size.
        bannerViewListener?.onResize(Size(frame.width, frame.height))
      }
    })

    solteBexFactory?.setRefreshListener(object : MNGRefreshListener {
      override fun onRefreshSucceed() {
        bannerViewListener?.onAdRefresh()
      }

      override fun onRefreshFailed(refreshException: Exception) {
        bannerViewListener?.onAdFailToRefresh(refreshException)
      }
    })

    solteBexFactory?.setClickListener { bannerViewListener?.onAdClick() }
    setBackgroundColor(Color.TRANSPARENT)
  }

  /**
   * Takes effect at the next load, because adSize is read only there; an ad already shown keeps
   * its size.
   */
  fun setAdSize(adSize: AdSize) {
    this.adSize = adSize
  }

  fun setPlacementId(adUnitId: String) {
    this.placementId = adUnitId
  }

  fun getPlacementId(): String {
    return placementId
  }

  fun getAdSize(): AdSize {
    return adSize
  }

  fun setBannerViewListener(bannerViewListener: BannerViewListener) {
    this.bannerViewListener = bannerViewListener
  }

  fun load(requestOptions: RequestOptions? = null) {
    // Repeat calls are ignored while a request is in flight. A LOADED banner may load again and
    // replace its view on success.
    if (adState == AdState.LOADING) return
    // This check runs before the state changes, so an empty id fails at once without blocking
    // later loads.
    if (placementId.isEmpty()) {
      bannerViewListener?.onAdFailToLoad(Exception("AdUnit id can't be empty"))
      return
    }

    adState = AdState.LOADING
    // The id is pushed to the factory on every load, so setPlacementId after construction applies
    // at the next load.
    solteBexFactory?.setPlacementId(placementId)

    // For example, LEADERBOARD maps to MNG_LEADERBOARD. Without request options, null preferences
    // are passed.
    solteBexFactory?.loadBanner(adSize.toMNGFrame(), requestOptions?.toMNGPreference())
  }

  fun destroy() {
    // The factory is created only in init, so after this the view cannot show new ads.
    solteBexFactory?.releaseMemory()
    solteBexFactory = null
    bannerViewListener = null
    adState = AdState.NONE
  }

  fun startAutoRefresh() {
    // Refresh results arrive through onAdRefresh or onAdFailToRefresh, not through the load
    // callbacks.
    solteBexFactory?.toggleRefresh(true)
  }

  fun stopAutoRefresh() {
    solteBexFactory?.toggleRefresh(false)
  }

  @VisibleForTesting
  fun getSolteBexFactory(): SolteBexFactory? {
    return solteBexFactory
  }

  @VisibleForTesting
  fun getBannerViewListener(): BannerViewListener? {
    return bannerViewListener
  }

  @VisibleForTesting
  fun getAdState(): AdState {
    return adState
  }
}
