/*
 * Robolectric tests of interstitials through two front ends: the InterstitialAd wrapper and the
 * factory with its own listener. Callbacks are logged as strings in events, with the factory's
 * name as a prefix when two factories run, so the order across ads can be asserted. The SDK shows
 * its ad in a separate activity that Robolectric only records as started, so openedScreen builds
 * that activity from the recorded intent before a test can click its views. Every ad or factory
 * registers its cleanup in releases, and tearDown runs those before waiting for SDK threads.
 */
package com.zalnelia.bluestack.interstitial

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.soltebex.SolteBexFactory
import com.soltebex.listener.MNGInterstitialListener
import com.soltebex.sdk.nativead.MNGNativeAdActivity
import com.soltebex.test.StandIn
import com.soltebex.util.InterstitialGuard
import com.soltebex.views.CloseButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {
  private val server = StandIn.server
  private lateinit var activity: Activity
  private val events = mutableListOf<String>()
  private val releases = mutableListOf<() -> Unit>()

  private val listener = object : InterstitialAdListener {
    override fun onAdLoaded() { events.add("loaded") }
    override fun onAdFailedToLoad(exception: Exception) { events.add("load failed") }
    override fun onAdDisplayed() { events.add("displayed") }
    override fun onAdFailedToDisplay(exception: Exception) { events.add("display failed") }
    override fun onAdClicked() { events.add("clicked") }
    override fun onAdDismissed() { events.add("dismissed") }
  }

  @Before
  fun setUp() {
    StandIn.reset()
    StandIn.initialize("demo-app")
    // The guard is a singleton shared across tests; it is reset here so that a screen left open
    // earlier cannot refuse this test's interstitial.
    InterstitialGuard.getInstance().reset()
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  @After
  fun tearDown() {
    releases.forEach { it() }
    StandIn.waitForSdkThreads()
  }

  @Test
  fun interstitialLoadsShowsCountsAClickAndCloses() {
    val impressions = server.hits("/imp/3001")
    val clicks = server.hits("/click/3001")
    val ad = interstitial("/demo-app/interstitial")
    ad.load()
    StandIn.waitUntil { events.isNotEmpty() }
    assertEquals(listOf("loaded"), events)
    // Ready only after a successful load.
    assertTrue(ad.isReady())

    ad.show()
    val screen = openedScreen()
    // The creative's text must appear somewhere in the started screen.
    assertTrue(texts(screen.window.decorView).contains("Stand-in interstitial 3001"))
    // The displayed event and the impression are awaited together because both may arrive after
    // show() returns.
    StandIn.waitUntil { events.contains("displayed") && server.hits("/imp/3001") > impressions }

    // find returns the first Button in depth-first order; clicking it must give both the callback
    // and a click hit.
    find<Button>(screen.window.decorView)!!.performClick()
    StandIn.waitUntil { events.contains("clicked") && server.hits("/click/3001") > clicks }

    // Closing finishes the screen and uses up the ad, so it is no longer ready.
    find<CloseButton>(screen.window.decorView)!!.performClick()
    StandIn.waitUntil { events.contains("dismissed") }
    assertTrue(screen.isFinishing)
    assertFalse(ad.isReady())
    assertEquals(listOf("loaded", "displayed", "clicked", "dismissed"), events)
  }

  @Test
  fun showBeforeReadyFailsAndALoadAfterAFailedLoadRuns() {
    // The nofill placement is expected to fail every load.
    val ad = interstitial("/demo-app/nofill")
    // show() before any load fails synchronously: the event is there without a wait.
    ad.show()
    assertEquals(listOf("display failed"), events)

    ad.load()
    StandIn.waitUntil { events.size == 2 }
    // A load after a failed load must run again rather than be ignored, which gives the second
    // "load failed".
    ad.load()
    StandIn.waitUntil { events.size == 3 }

    assertEquals(listOf("display failed", "load failed", "load failed"), events)
    // No activity was ever started.
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun autoDisplayShowsAndTheGuardRefusesAnotherUntilItCloses() {
    val first = factory("first")
    // true asks the factory to show the interstitial as soon as it loads.
    first.loadInterstitial(true)
    StandIn.waitUntil { events.contains("first shown") }
    val screen = openedScreen()

    val second = factory("second")
    // While the first ad is on screen, the second factory's load is expected to fail with
    // AlreadyShownInterstitialError; the wait accepts any event of the second factory.
    second.loadInterstitial(true)
    StandIn.waitUntil { events.any { it.startsWith("second") } }
    assertEquals(listOf("first loaded", "first shown", "second failed AlreadyShownInterstitialError"), events)

    find<CloseButton>(screen.window.decorView)!!.performClick()
    StandIn.waitUntil { events.contains("first closed") }
    // After the first ad closes, the same factory loads again and this time shows.
    second.loadInterstitial(true)
    StandIn.waitUntil { events.contains("second shown") }
    // Fails unless a second screen was actually started.
    openedScreen()
  }

  @Test
  fun aSecondFactoryShowsTheInterstitialAnotherLoaded() {
    val first = factory("first")
    // false loads without showing.
    first.loadInterstitial(false)
    StandIn.waitUntil { events.contains("first loaded") }
    assertTrue(first.isInterstitialReady())

    // Answered from the manager at once, without a request of its own.
    val second = factory("second")
    second.loadInterstitial(false)
    // idle() is enough here because the answer is only posted to the main looper; no server wait
    // is needed.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("first loaded", "second loaded"), events)
    assertTrue(second.isInterstitialReady())
    // displayInterstitial returns true when it starts the screen.
    assertTrue(second.displayInterstitial())
    val screen = openedScreen()
    find<CloseButton>(screen.window.decorView)!!.performClick()
    StandIn.waitUntil { events.contains("second closed") }

    assertEquals(listOf("first loaded", "second loaded", "second shown", "second closed"), events)
    // Showing through the second factory uses up the shared ad for both factories, yet only the
    // second factory is told of the show and close.
    assertFalse(first.isInterstitialReady())
    assertFalse(second.isInterstitialReady())
  }

  private fun interstitial(placementId: String): InterstitialAd {
    val ad = InterstitialAd(activity, placementId)
    ad.setInterstitialAdListener(listener)
    // Registered at creation, so tearDown destroys the ad even when an assertion fails midway.
    releases.add(ad::destroy)
    return ad
  }

  /** A factory for the interstitial placement whose callbacks are recorded under [name]. */
  private fun factory(name: String): SolteBexFactory {
    val factory = SolteBexFactory(activity)
    factory.placementId = "/demo-app/interstitial"
    factory.setInterstitialListener(object : MNGInterstitialListener {
      override fun interstitialDidLoad() { events.add("$name loaded") }
      override fun interstitialDidFail(error: Exception) { events.add("$name failed ${error.javaClass.simpleName}") }
      override fun interstitialDisappear() { events.add("$name closed") }
      override fun interstitialDidShown() { events.add("$name shown") }
    })
    // Registered at creation, so the factory is released even if the test fails.
    releases.add(factory::releaseMemory)
    return factory
  }

  /** The full-screen ad the SDK started, created and shown as the system would. */
  private fun openedScreen(): MNGNativeAdActivity {
    // nextStartedActivity takes the intent off Robolectric's queue, so each call sees the next
    // start; null fails on assignment to the non-null Intent.
    val intent: Intent = shadowOf(activity).nextStartedActivity
    assertEquals(MNGNativeAdActivity::class.java.name, intent.component!!.className)
    // The framework never launches the intent under Robolectric, so the activity is built from it
    // and taken through setup here.
    return Robolectric.buildActivity(MNGNativeAdActivity::class.java, intent).setup().get()
  }

  /**
   * Collects the text of every TextView in depth-first order.
   */
  private fun texts(view: View): List<String> = when (view) {
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    is TextView -> listOf(view.text.toString())
    else -> emptyList()
  }

  private inline fun <reified T : View> find(view: View): T? = find(view, T::class.java)

  /**
   * Depth-first search by class in which the first match wins; the reified overload passes T's
   * class to this one.
   */
  private fun <T : View> find(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
    else -> null
  }
}
