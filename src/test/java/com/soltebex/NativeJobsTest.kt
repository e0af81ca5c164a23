/*
 * Runs native, native-collection, infeed and thumbnail loads through SolteBexFactory on
 * Robolectric against the StandIn server. Every listener appends to one events list, and next()
 * waits on the main looper for the oldest entry and removes it, so tests read callbacks in the
 * order they fired. setUp resets the server, initializes the SDK and builds a fresh activity;
 * tearDown waits for the SDK's threads to finish. Server hit counters show that impression and
 * click requests were really sent.
 */
package com.soltebex

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.soltebex.global.MNGConstants
import com.soltebex.listener.BluestackThumbnailListener
import com.soltebex.listener.MNGInfeedListener
import com.soltebex.listener.MNGNativeCollectionListener
import com.soltebex.listener.MNGNativeListener
import com.soltebex.mediation.AppsFireAdapter
import com.soltebex.sdk.nativead.MNGAdChoiceView
import com.soltebex.test.StandIn
import com.soltebex.util.MAdvertiseInfeedFrame
import com.soltebex.util.MNGPreference
import com.soltebex.util.MNGPriceType
import com.soltebex.util.SolteBexType
import com.soltebex.views.CloseButton
import com.soltebex.views.MAdvertiseNativeContainer
import com.zalnelia.bluestack.error.NoAdError
import com.zalnelia.bluestack.error.TimeOutError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Native, native collection, infeed and thumbnail through SolteBexFactory against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class NativeJobsTest {
  private val server = StandIn.server
  private lateinit var activity: Activity
  /**
   * Receives every callback in firing order: ads, lists, view-height pairs, errors and the strings
   * "load", "closed" and "click".
   */
  private val events = mutableListOf<Any>()

  private val nativeListener = object : MNGNativeListener {
    override fun nativeObjectDidLoad(mngNative: MNGNativeObject) { events.add(mngNative) }
    override fun nativeObjectDidFail(error: Exception) { events.add(error) }
  }

  private val collectionListener = object : MNGNativeCollectionListener {
    override fun nativeAdCollectionDidLoad(nativeList: ArrayList<MNGNativeObject>) { events.add(nativeList) }
    override fun nativeAdCollectionDidFail(error: Exception) { events.add(error) }
  }

  private val infeedListener = object : MNGInfeedListener {
    override fun infeedDidLoad(banner: View, realHeight: Int) { events.add(banner to realHeight) }
    override fun infeedDidFail(Error: Exception) { events.add(Error) }
  }

  private val thumbnailListener = object : BluestackThumbnailListener {
    override fun thumbnailDidLoad() { events.add("load") }
    override fun thumbnailDidClosed() { events.add("closed") }
    override fun thumbnailDidFail(error: Exception) { events.add(error) }
    override fun thumbnailDidDisplayed() {}
    override fun thumbnailDidClicked() {}
  }

  @Before
  fun setUp() {
    StandIn.reset()
    StandIn.initialize("demo-app")
    // A static that setInfeedMarginTopParalex writes for every factory.
    MNGConstants.MARGIN_TOP_PARALEX = 0
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  @After
  fun tearDown() = StandIn.waitForSdkThreads()

  /**
   * Each call builds a new factory wired to all listeners, so any job's callbacks land in events.
   */
  private fun factory(placementId: String) = SolteBexFactory(activity).apply {
    setPlacementId(placementId)
    setNativeListener(nativeListener)
    setNativeCollectionListener(collectionListener)
    setInfeedListener(infeedListener)
    setThumbnailListener(thumbnailListener)
    setClickListener { events.add("click") }
  }

  /**
   * Waits up to the default ten seconds for a callback, then pops the oldest; a timeout fails the
   * test.
   */
  private fun next(): Any {
    StandIn.waitUntil { events.isNotEmpty() }
    return events.removeAt(0)
  }

  @Test
  fun nativeObjectCarriesTheAdAndItsRegisteredViewReportsClicks() {
    // These counts are taken before loading, so the later waits see only the hits this ad
    // produces.
    val clicks = server.hits("/click/5001")
    val impressions = server.hits("/imp/5001")
    factory("/demo-app/native").loadNative(MNGPreference().apply { setAdChoicePosition(MNGPreference.BOTTOM_LEFT) })

    val ad = next() as MNGNativeObject
    assertEquals("Stand-in native 5001", ad.title)
    assertEquals("A native ad with icon, cover, rating and price.", ad.body)
    assertEquals("Buy", ad.callToAction)
    assertEquals(4.8, ad.starRating, 0.0)
    assertEquals("2.49", ad.priceText)
    assertEquals(MNGPriceType.MNGPriceTypePayable, ad.priceType)
    assertTrue(ad.adIconUrl.endsWith("/img/icon.png"))
    assertTrue(ad.adCoverImageUrl.endsWith("/img/screenshot.png"))
    assertNotNull(ad.badge)

    val container = MAdvertiseNativeContainer(activity)
    val media = FrameLayout(activity)
    val icon = ImageView(activity)
    val button = Button(activity)
    container.addView(LinearLayout(activity).apply { addView(icon); addView(media); addView(button) })
    activity.setContentView(container)
    // Registration fills the icon asynchronously, puts the media into its frame and adds the
    // ad-choice view to the container.
    ad.registerViewForInteraction(container, media, icon, button)

    StandIn.waitUntil { icon.drawable != null }
    assertEquals(1, media.childCount)
    val adChoice = (0 until container.childCount).map { container.getChildAt(it) }.single { it is MNGAdChoiceView }
    assertEquals(Gravity.BOTTOM or Gravity.LEFT, (adChoice.layoutParams as FrameLayout.LayoutParams).gravity)
    // The impression request must reach the server without any click.
    StandIn.waitUntil { server.hits("/imp/5001") > impressions }

    // A click on the registered call-to-action button must both notify the click listener and send
    // the click request.
    button.performClick()
    assertEquals("click", next())
    StandIn.waitUntil { server.hits("/click/5001") > clicks }
  }

  @Test
  fun collectionLoadsTheAskedCount() {
    factory("/demo-app/native").loadNativeCollection(3)

    @Suppress("UNCHECKED_CAST")
    val ads = next() as List<MNGNativeObject>
    // All three carry the same title; a list of any other length fails the comparison.
    assertEquals(List(3) { "Stand-in native 5001" }, ads.map { it.title })
  }

  @Test
  fun infeedLoadsAViewWithItsHeight() {
    factory("/demo-app/infeed").loadInfeed(MAdvertiseInfeedFrame(320))

    val (view, height) = next() as Pair<*, *>
    // The ad's 300x250 at a width of 320 dp.
    assertEquals(266, height)
    assertTrue(view is AdContainerView)
    assertEquals(1, (view as ViewGroup).childCount)
  }

  @Test
  fun infeedHeightStaysWithinTheVisibleHeightBelowTheParallaxMargin() {
    val top = View(activity)
    val reference = View(activity)
    activity.setContentView(LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      addView(top, LinearLayout.LayoutParams(-1, 200))
      addView(reference, LinearLayout.LayoutParams(-1, 10))
    })
    // Lets layout run so the reference view has a screen position before the factory and the test
    // read it.
    StandIn.settle(50)
    val factory = factory("/demo-app/infeed")
    factory.setInfeedMarginTopParalex(reference)
    val location = IntArray(2).also { reference.getLocationOnScreen(it) }
    // The visible height below the reference's top, in dp: decor height minus its screen y,
    // divided by density, truncated.
    val visibleDp = ((activity.window.decorView.height - location[1]) / activity.resources.displayMetrics.density).toInt()

    // A width of 600 dp scales the 300x250 ad to 600 * 250 / 300 = 500 dp, more than the space
    // left.
    factory.loadInfeed(MAdvertiseInfeedFrame(600))

    val (_, height) = next() as Pair<*, *>
    // Proves the cap applies: otherwise the ad's own 500 dp height would be expected instead.
    assertTrue(visibleDp < 500)
    assertEquals(visibleDp, height)
  }

  @Test
  fun thumbnailIsShownOverTheActivityAndClosed() {
    val factory = factory("/demo-app/thumbnail")
    // Max width 160 dp, top-left corner, and 10 and 20 dp as the left and top margins, per the
    // assertions below.
    factory.loadThumbnail(160, 200, MNGPreference.TOP_LEFT, 10, 20)
    assertEquals("load", next())
    assertTrue(factory.isThumbnailReady)

    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val before = content.childCount
    assertTrue(factory.showThumbnail(activity))
    // Showing uses up the loaded ad, so it is no longer ready.
    assertFalse(factory.isThumbnailReady)

    val thumbnail = content.getChildAt(before) as ViewGroup
    // Sizes and margins are checked in pixels: each dp value times the density, truncated by
    // toInt.
    val density = activity.resources.displayMetrics.density
    val params = thumbnail.layoutParams as FrameLayout.LayoutParams
    // The ad's 320x180 scaled down to the maximum width of 160 dp.
    assertEquals((160 * density).toInt(), params.width)
    assertEquals((90 * density).toInt(), params.height)
    assertEquals(Gravity.TOP or Gravity.LEFT, params.gravity)
    assertEquals((10 * density).toInt(), params.leftMargin)
    assertEquals((20 * density).toInt(), params.topMargin)

    (0 until thumbnail.childCount).map { thumbnail.getChildAt(it) }.single { it is CloseButton }.performClick()
    // Clicking the close button must report "closed" and take the thumbnail off the content.
    assertEquals("closed", next())
    assertEquals(before, content.childCount)
  }

  @Test
  fun collectionGivesFewerAdsWhenASiteHasNoFillAndTimesOutWithNone() {
    // The banner placement's own servers: site 1000 (no fill), then site 2001.
    factory("/demo-app/banner").loadNativeCollection(4)
    @Suppress("UNCHECKED_CAST")
    val ads = next() as List<MNGNativeObject>
    // Fewer ads than asked for still arrive as a load, not as a failure.
    assertEquals(2, ads.size)

    // Server answers now come 3 s late, so the next collection fails with TimeOutError instead of
    // loading.
    server.setDelayMillis(3000)
    factory("/demo-app/native").loadNativeCollection(2)
    assertTrue(next() is TimeOutError)
  }

  @Test
  fun eachAdapterLoadsItsOwnSiteWhenAnotherWasBuiltSince() {
    val handler = Handler(Looper.getMainLooper())
    // Two adapters are built in a row with different site settings; the second must not change
    // what the first requests.
    val native = AppsFireAdapter(hashMapOf("s" to "5001"), activity, handler, 5000)
    AppsFireAdapter(hashMapOf("s" to "2002"), activity, handler, 5000)
    native.setRequestType(SolteBexType.SolteBexTypeNative)
    native.setNativeListener(nativeListener)
    // Only the first adapter is loaded; its ad must come from its own site.
    native.createNative(null, false)

    assertEquals("Stand-in native 5001", (next() as MNGNativeObject).title)
  }

  @Test
  fun nativeWithNoFillFails() {
    factory("/demo-app/nofill").loadNative()

    assertTrue(next() is NoAdError)
    // Gives late callbacks time to appear; the empty list proves the failure was reported only
    // once.
    StandIn.settle()
    assertTrue(events.isEmpty())
  }
}
