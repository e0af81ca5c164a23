/*
 * Checks the refusals and limits applied around a banner request made through SolteBexFactory:
 * capping, pending or busy requests, a missing placement id, an uninitialized SDK, no network, the
 * global timeout and rebuilding a placement from stored configuration. Each test loads through
 * loadAndWait, which clears events and waits for the first callback.
 */
package com.soltebex

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.soltebex.listener.MNGBannerListener
import com.soltebex.test.StandIn
import com.soltebex.util.MNGAdSize
import com.soltebex.util.MNGFrame
import com.soltebex.util.MNGSharedPreferences
import com.zalnelia.bluestack.error.BusyFactoryError
import com.zalnelia.bluestack.error.InternetError
import com.zalnelia.bluestack.error.LastIdError
import com.zalnelia.bluestack.error.RequestCappedError
import com.zalnelia.bluestack.error.SDKUninitializedError
import com.zalnelia.bluestack.error.WrongPlacementIdError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules every request rests on, through SolteBexFactory's banner path.
 */
@RunWith(RobolectricTestRunner::class)
class PlacementRulesTest {
  private val server = StandIn.server
  private lateinit var activity: Activity
  private val events = mutableListOf<Any>()

  /**
   * Records "load" or the failure itself; resizes are ignored, so they never count as a callback.
   */
  private val listener = object : MNGBannerListener {
    override fun bannerDidLoad(adView: View, preferredHeightDP: Int) { events.add("load") }
    override fun bannerDidFail(adsException: Exception) { events.add(adsException) }
    override fun bannerResize(frame: MNGFrame) {}
  }

  @Before
  fun setUp() {
    StandIn.reset()
    StandIn.initialize("demo-app")
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  @After
  fun tearDown() = StandIn.waitForSdkThreads()

  private fun factory(placementId: String?): SolteBexFactory = SolteBexFactory(activity).apply {
    setBannerListener(listener)
    if (placementId != null) setPlacementId(placementId)
  }

  /**
   * single() also fails when more than one callback has arrived by the time the first is seen.
   */
  private fun loadAndWait(factory: SolteBexFactory): Any {
    events.clear()
    factory.loadBanner(MNGAdSize.MNG_BANNER)
    StandIn.waitUntil { events.isNotEmpty() }
    return events.single()
  }

  @Test
  fun cappedAfterTheAllowedRequestsAndFreeAgainAfterThePeriod() {
    // The capped placement allows two loads per period; the third is refused, with the count in
    // its message.
    val factory = factory("/demo-app/capped")
    assertEquals("load", loadAndWait(factory))
    assertEquals("load", loadAndWait(factory))

    val capped = loadAndWait(factory)
    assertTrue(capped is RequestCappedError)
    assertTrue((capped as Exception).message!!.contains("2 of 2"))

    // The period started 61 s ago: the placement is free again.
    val storage = MNGSharedPreferences(activity)
    // The capping start is stored as a string of milliseconds, hence toLong and toString.
    val start = storage.getCurrentCappingLast("/demo-app/capped").toLong()
    storage.setCurrentCappingLast("/demo-app/capped", (start - 61_000).toString())
    assertEquals("load", loadAndWait(factory))
  }

  @Test
  fun refusedRequestsLeaveTheRunningRequestUntouched() {
    // A 500 ms server delay keeps the first request running while the next calls are made.
    server.setDelayMillis(500)
    val factory = factory("/demo-app/banner-appsfire")
    factory.loadBanner(MNGAdSize.MNG_BANNER)
    val running = SolteBexFactory.getNumberOfRunningFactory()

    // The same placement again is refused as a pending request, with LastIdError.
    factory.loadBanner(MNGAdSize.MNG_BANNER)
    factory.setPlacementId("/demo-app/banner")
    // Another placement on the same factory is refused as busy, with BusyFactoryError.
    factory.loadBanner(MNGAdSize.MNG_BANNER)
    StandIn.waitUntil { events.size == 2 }
    assertTrue(events[0] is LastIdError)
    assertTrue(events[1] is BusyFactoryError)
    assertTrue(factory.isBusy)
    assertEquals(running, SolteBexFactory.getNumberOfRunningFactory())

    StandIn.waitUntil { events.size == 3 }
    assertEquals("load", events[2])
    // When the first request loads, its factory leaves the running count.
    assertEquals(running - 1, SolteBexFactory.getNumberOfRunningFactory())

    assertTrue(loadAndWait(factory(null)) is WrongPlacementIdError)
    // Re-initializing with this app id leaves the SDK uninitialized, so the next load is refused.
    StandIn.initialize("unknown-app")
    assertTrue(loadAndWait(factory("/demo-app/banner")) is SDKUninitializedError)
  }

  @Test
  fun offlineRequestFailsWithInternetError() {
    val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Robolectric now reports no active network, which the SDK must turn into InternetError.
    shadowOf(connectivity).setActiveNetworkInfo(null)

    assertTrue(loadAndWait(factory("/demo-app/banner")) is InternetError)
  }

  @Test
  fun globalTimeoutFailsARequestNoAdapterAnswersInTime() {
    val factory = factory("/demo-app/banner-appsfire")
    factory.setTimeOutGlobal(1500)
    assertEquals("load", loadAndWait(factory))
    // A load ends the global timer, so waiting past 1500 ms adds no late timeout.
    StandIn.settle(2000)
    assertEquals("no time out after a load", 1, events.size)

    // Two servers answering after their 1000 ms each: the 1500 ms global time out comes first.
    server.setDelayMillis(5000)
    val slow = factory("/demo-app/banner")
    slow.setTimeOutGlobal(1500)
    val failure = loadAndWait(slow) as Exception
    assertEquals("Time Out", failure.message)
    StandIn.settle(1500)
    assertEquals("one failure only", 1, events.size)
  }

  @Test
  fun placementMissingFromMemoryIsRebuiltFromTheStoredDispatcher() {
    // Drops the placement from the in-memory table, so the load must rebuild it from storage.
    SolteBexFactory.getPlacementsAdServers().remove("/demo-app/banner-appsfire")

    assertEquals("load", loadAndWait(factory("/demo-app/banner-appsfire")))
  }
}
