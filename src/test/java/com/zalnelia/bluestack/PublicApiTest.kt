/*
 * Checks two refusals of the public API that need no server. An empty app id reports once with no
 * adapter and leaves the SDK uninitialized, and a banner with no placement id fails at once.
 */
package com.zalnelia.bluestack

import android.os.Looper
import com.zalnelia.bluestack.banner.BannerView
import com.zalnelia.bluestack.banner.BannerViewListener
import com.zalnelia.bluestack.initialization.InitializationStatus
import com.zalnelia.bluestack.initialization.SdkInitializer
import com.zalnelia.bluestack.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PublicApiTest {

  @Test
  fun initializeWithEmptyAppIdReportsOnceWithNoAdapter() {
    // Uses a fresh initializer, so earlier state cannot mark the SDK initialized.
    BlueStack.setInitializer(SdkInitializer())
    val statuses = mutableListOf<InitializationStatus>()
    BlueStack.initialize(RuntimeEnvironment.getApplication(), "") { statuses.add(it) }
    // Runs callbacks posted to the main looper, so a late second report would be counted.
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(1, statuses.size)
    assertTrue(statuses[0].adapterStatusMap.isEmpty())
    assertFalse(BlueStack.isInitialized)
  }

  @Test
  fun bannerWithoutPlacementIdReportsTheMissingId() {
    val errors = mutableListOf<Exception>()
    val banner = BannerView(RuntimeEnvironment.getApplication())
    banner.setBannerViewListener(object : BannerViewListener {
      override fun onAdLoad(heightDp: Int) {}
      override fun onAdFailToLoad(exception: Exception) { errors.add(exception) }
      override fun onResize(size: Size) {}
      override fun onAdRefresh() {}
      override fun onAdFailToRefresh(exception: Exception) {}
      override fun onAdClick() {}
    })

    // No looper run follows, so the error must arrive without one.
    banner.load()

    assertEquals("AdUnit id can't be empty", errors.single().message)
    // A refused load leaves the banner's state at NONE.
    assertEquals(AdState.NONE, banner.getAdState())
  }
}
