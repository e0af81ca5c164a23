/*
 * Robolectric tests of the banner view that check loading from XML attributes and from code,
 * timeouts, unknown placements, duplicate loads, auto-refresh and clicks. Each test resets and
 * initializes the SDK for demo-app, builds a resumed activity, and logs every listener callback as
 * a short string in events, so assertions compare the whole ordered list. Loads finish on SDK
 * threads, so tests block with StandIn.waitUntil on events or on server hit counts instead of
 * asserting right after load(). Hit counts are read before acting and compared against that
 * baseline, so hits from earlier requests cannot satisfy a wait.
 */
package com.zalnelia.bluestack.banner

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.soltebex.R
import com.soltebex.sdk.appsfire.view.AdLayoutView
import com.soltebex.sdk.appsfire.view.SimpleAdLayoutView
import com.soltebex.sdk.perf.request.MNGRequestAdResponse
import com.soltebex.sdk.perf.request.MNGRequestBuilder
import com.zalnelia.bluestack.AdState
import com.soltebex.test.StandIn
import com.zalnelia.bluestack.util.Size
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerViewTest {
  private val server = StandIn.server
  private lateinit var activity: Activity
  /**
   * Ordered log of listener callbacks; JUnit 4 creates a new test instance per test, so it starts
   * empty each time.
   */
  private val events = mutableListOf<String>()

  /**
   * onAdLoad records the height in dp, so a test can check it is 50 for AdSize.BANNER; failures
   * record the exception's simple class name, so errors can be told apart.
   */
  private val listener = object : BannerViewListener {
    override fun onAdLoad(heightDp: Int) { events.add("load $heightDp") }
    override fun onAdFailToLoad(exception: Exception) { events.add("fail ${exception.javaClass.simpleName}") }
    override fun onResize(size: Size) { events.add("resize") }
    override fun onAdRefresh() { events.add("refresh") }
    override fun onAdFailToRefresh(exception: Exception) { events.add("refresh fail") }
    override fun onAdClick() { events.add("click") }
  }

  @Before
  fun setUp() {
    // Reset comes before initialize, so the demo-app configuration is set up again for this test.
    StandIn.reset()
    StandIn.initialize("demo-app")
    // setup() drives the activity through create, start and resume, so the banner goes into a
    // visible window.
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  @After
  fun tearDown() = StandIn.waitForSdkThreads()

  /**
   * Attaches the listener before the banner goes on screen, so no callback of a later load can be
   * missed.
   */
  private fun banner(placementId: String): BannerView {
    val banner = BannerView(activity)
    banner.setPlacementId(placementId)
    banner.setAdSize(AdSize.BANNER)
    banner.setBannerViewListener(listener)
    // -1 is MATCH_PARENT for both width and height.
    activity.setContentView(banner, FrameLayout.LayoutParams(-1, -1))
    return banner
  }

  @Test
  fun bannerFromALayoutLoadsAndIsShown() {
    // Baseline taken before loading, so the final wait needs a new impression.
    val impressions = server.hits("/imp/2001")
    // Placement and size come from attributes rather than setters, which exercises the layout
    // constructor.
    val attrs = Robolectric.buildAttributeSet()
      .addAttribute(R.attr.placementId, "/demo-app/banner")
      .addAttribute(R.attr.adSize, "BANNER")
      .build()
    val banner = BannerView(activity, attrs)
    banner.setBannerViewListener(listener)
    activity.setContentView(banner, FrameLayout.LayoutParams(-1, -1))

    banner.load()
    StandIn.waitUntil { events.isNotEmpty() }

    // A single load event with the BANNER height of 50 dp; a duplicate callback would fail this
    // equality.
    assertEquals(listOf("load 50"), events)
    assertEquals(1, banner.childCount)
    // The impression may arrive after onAdLoad, so this is a wait rather than an assertion.
    StandIn.waitUntil { server.hits("/imp/2001") > impressions }
  }

  @Test
  fun bannerFromALayoutWithoutAttributesIsABannerWhoseIdIsSetInCode() {
    // With an empty attribute set, the expected defaults are an empty placement id and the BANNER
    // size.
    val banner = BannerView(activity, Robolectric.buildAttributeSet().build())

    assertEquals("", banner.getPlacementId())
    assertEquals(AdSize.BANNER, banner.getAdSize())
  }

  @Test
  fun adRequestCarriesTheDeviceModelAndBrandAsTheyAre() {
    // A space and an ampersand would break the query string unless encoded; getQueryParameter
    // decodes, so equality shows the values round-trip unchanged.
    ShadowBuild.setModel("Pixel 7 Pro")
    ShadowBuild.setBrand("A&B")
    val url = Uri.parse(MNGRequestBuilder(activity, "2001", "").buildUrl())

    assertEquals("Pixel 7 Pro", url.getQueryParameter("model"))
    assertEquals("A&B", url.getQueryParameter("brand"))
  }

  @Test
  fun adLayoutTellsAListenerSetBeforeItLoadsOnce() {
    val view = SimpleAdLayoutView(activity, null, MNGRequestAdResponse(MNGRequestBuilder(activity, "2001", "")))
    view.layoutParams = ViewGroup.LayoutParams(320, 50)
    val loaded = mutableListOf<AdLayoutView>()
    view.setEventListener(object : AdLayoutView.AdLayoutListener {
      override fun onLoaded(view: AdLayoutView) { loaded.add(view) }
      override fun onClicked(view: AdLayoutView) {}
    })
    // loadAd is called twice on purpose: the listener must see one onLoaded for this view, not one
    // per call.
    view.loadAd(null, null, 320, 50)
    view.loadAd(null, null, 320, 50)

    assertEquals(listOf<AdLayoutView>(view), loaded)
  }

  @Test
  fun waterfallFailsWithTimeOutOnceEveryServerTimedOut() {
    // Every ad-server answer is held 3000 ms; the SDK is expected to give up on each server first
    // and report one TimeOutError.
    server.setDelayMillis(3000)
    banner("/demo-app/banner").load()
    StandIn.waitUntil { events.isNotEmpty() }

    assertEquals(listOf("fail TimeOutError"), events)
  }

  @Test
  fun unknownPlacementFails() {
    // demo-app has no such placement, so the load is expected to fail with WrongPlacementIdError.
    banner("/demo-app/none").load()
    StandIn.waitUntil { events.isNotEmpty() }

    assertEquals(listOf("fail WrongPlacementIdError"), events)
  }

  @Test
  fun loadWhileLoadingIsIgnored() {
    val banner = banner("/demo-app/banner-appsfire")
    banner.load()
    // Second load() while the first is still running; settle() then gives any duplicate load event
    // time to show up.
    banner.load()
    StandIn.waitUntil { events.isNotEmpty() }
    StandIn.settle()

    assertEquals(listOf("load 50"), events)
    assertEquals(AdState.LOADED, banner.getAdState())
  }

  @Test
  fun refreshReloadsEveryRefreshRateAndReports() {
    val banner = banner("/demo-app/banner-appsfire")
    banner.load()
    StandIn.waitUntil { events.isNotEmpty() }
    // Auto-refresh starts only after the first load has been reported.
    banner.startAutoRefresh()

    // Advances the paused main looper's clock by 30 s, which runs any refresh posted within that
    // time; the reload itself finishes on SDK threads, hence the wait.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    StandIn.waitUntil { events.size > 1 }
    // Exactly one refresh after the load; a second refresh within the 30 s would fail this.
    assertEquals(listOf("load 50", "refresh"), events)

    banner.stopAutoRefresh()
    // After stopAutoRefresh, 60 s more of looper time must add nothing, so the count stays at two.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
    StandIn.settle()
    assertEquals(2, events.size)
  }

  @Test
  fun clickReachesTheListenerAndTheServer() {
    // Baseline so that only this click's hit counts.
    val clicks = server.hits("/click/2002")
    val banner = banner("/demo-app/banner-appsfire")
    banner.load()
    StandIn.waitUntil { events.isNotEmpty() }

    // The loaded creative must contain a Button; the !! fails the test if none is found.
    findButton(banner)!!.performClick()
    // Both the server hit and the callback are awaited, whichever arrives first.
    StandIn.waitUntil { server.hits("/click/2002") > clicks }
    StandIn.waitUntil { events.contains("click") }
  }

  /**
   * Depth-first search that returns the first Button in child order and null for any other leaf
   * view.
   */
  private fun findButton(view: View): Button? = when (view) {
    is Button -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it)) }
    else -> null
  }
}
