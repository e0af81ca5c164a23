/*
 * Shares one server per test JVM, plus the looper helpers every test here uses. The server starts
 * on first use, and the SDK's base address system property is pointed at it; reset sets the
 * property again and restores delays and intervals. waitUntil and settle advance Robolectric's
 * main looper in 10 ms steps that track real time while SDK threads do network work. initialize
 * and loadBanner build on waitUntil.
 */
package com.soltebex.test

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.soltebex.global.MNGConstants
import com.zalnelia.bluestack.BlueStack
import com.zalnelia.bluestack.banner.AdSize
import com.zalnelia.bluestack.banner.BannerView
import com.zalnelia.bluestack.banner.BannerViewListener
import com.zalnelia.bluestack.util.Size
import com.zalnelia.bluestack.initialization.InitializationStatus
import com.zalnelia.bluestack.initialization.SdkInitializer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Server
import java.nio.file.Paths
import java.time.Duration

/**
 * The back-end stand-in, started once per test JVM; the SDK's base address points at it.
 */
object StandIn {
  val server: Server by lazy {
    // Serves files under stubs/server; the address is read back from the server after it starts.
    Server.start(0, Paths.get(System.getProperty("standin.keystore")), "changeit", Paths.get("stubs/server"))
      .also { System.setProperty(MNGConstants.WebService.BASE_URL_PROPERTY, it.baseUrl()) }
  }

  /**
   * Restores the stand-in's defaults, for a test that starts from them. A sandbox of another
   * Robolectric configuration has its own stand-in, so the base address is set again here.
   */
  fun reset(): Server = server.apply {
    System.setProperty(MNGConstants.WebService.BASE_URL_PROPERTY, baseUrl())
    setExpiresSeconds(300)
    setNotModified(false)
    setDelayMillis(0)
    setEventInterval("0")
    setAnalyticsInterval("0")
  }

  /**
   * Runs the main looper until [condition] holds, for at most [timeoutMs]; its clock moves on
   * no faster than real time, so delayed work (timers, refresh) runs as on a device.
   */
  fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      // Fails the test once the deadline passes, so a missing callback cannot hang it.
      assertTrue("timed out", System.currentTimeMillis() < end)
      step()
    }
    // Runs tasks already due once the condition holds, so their effects are seen before returning.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun step() {
    // The real sleep comes first, so the looper's clock never runs ahead of the SDK's own threads.
    Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
  }

  /**
   * Runs the main looper until no other thread is in the SDK's code. A test ends with it, so that
   * no upload or store runs on into the sandbox's reset for the next test, where a store of the
   * preferences waits forever and holds its tracker's lock.
   */
  fun waitForSdkThreads() = waitUntil {
    // The calling thread is excluded, since test code lives in the same packages and would always
    // match.
    Thread.getAllStackTraces().none { (thread, stack) ->
      thread != Thread.currentThread() &&
        stack.any { it.className.startsWith("com.soltebex.") || it.className.startsWith("com.zalnelia.") }
    }
  }

  /** Runs the main looper for [ms], so late callbacks would show. */
  fun settle(ms: Long = 300) {
    val end = System.currentTimeMillis() + ms
    // There is no condition and no final idle: it just runs the looper for the whole period.
    while (System.currentTimeMillis() < end) {
      step()
    }
  }

  /** Initializes the SDK for [appId] with a fresh initializer and returns the reported status. */
  fun initialize(appId: String): InitializationStatus {
    BlueStack.setInitializer(SdkInitializer())
    var status: InitializationStatus? = null
    BlueStack.initialize(RuntimeEnvironment.getApplication(), appId) { status = it }
    waitUntil { status != null }
    // Not null here: waitUntil returns only once the callback has set status.
    return status!!
  }

  /** Loads a banner for [placementId] in a new activity and waits until it is shown. */
  fun loadBanner(placementId: String) {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    var loaded = false
    val banner = BannerView(activity)
    banner.setPlacementId(placementId)
    banner.setAdSize(AdSize.BANNER)
    banner.setBannerViewListener(object : BannerViewListener {
      override fun onAdLoad(heightDp: Int) { loaded = true }
      // Failures are ignored, so a banner that never loads fails the wait with "timed out".
      override fun onAdFailToLoad(exception: Exception) {}
      override fun onResize(size: Size) {}
      override fun onAdRefresh() {}
      override fun onAdFailToRefresh(exception: Exception) {}
      override fun onAdClick() {}
    })
    activity.setContentView(banner, FrameLayout.LayoutParams(-1, -1))
    banner.load()
    waitUntil { loaded }
  }
}
