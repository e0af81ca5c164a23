/*
 * Robolectric tests of rewarded video ads: loading, showing in the SDK's full-screen activity, the
 * reward on completion, clicks, closing, and the video's replay and sound controls. Robolectric's
 * ShadowMediaPlayer only simulates playback for data sources registered with addMediaInfo, so each
 * test first calls videoLasts to give the ad's video a duration. Callbacks are logged as strings
 * in events, the reward with its amount and type.
 */
package com.zalnelia.bluestack.rewarded

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import com.soltebex.sdk.nativead.MNGNativeAdActivity
import com.soltebex.sdk.perf.video.util.BlurVideoView
import com.soltebex.sdk.perf.video.util.ControlLayer
import com.soltebex.test.StandIn
import com.soltebex.util.RewardedVideoManager
import com.soltebex.views.CloseButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RewardedAdTest {
  private val server = StandIn.server
  private lateinit var activity: Activity
  private val events = mutableListOf<String>()
  private val ads = mutableListOf<RewardedAd>()

  private val listener = object : RewardedAdListener {
    override fun onAdLoaded() { events.add("loaded") }
    override fun onAdFailedToLoad(exception: Exception) { events.add("load failed ${exception.javaClass.simpleName}") }
    override fun onAdDisplayed() { events.add("displayed") }
    override fun onAdFailedToDisplay(exception: Exception) { events.add("display failed") }
    override fun onAdClicked() { events.add("clicked") }
    override fun onAdDismissed() { events.add("dismissed") }
    override fun onEarnedReward(reward: Reward?) { events.add("reward ${reward?.amount} ${reward?.type}") }
  }

  @Before
  fun setUp() {
    StandIn.reset()
    StandIn.initialize("demo-app")
    // The rewarded manager is a singleton kept across tests; clearing it and marking nothing
    // showing prevents a video left on screen earlier from making loads fail with
    // AlreadyShownRewardedError.
    RewardedVideoManager.getInstance().clear()
    RewardedVideoManager.getInstance().setShowing(false)
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  @After
  fun tearDown() {
    ads.forEach { it.destroy() }
    StandIn.waitForSdkThreads()
  }

  @Test
  fun rewardedAdPlaysItsVideoToTheEndAndGrantsTheStandInsReward() {
    // A 500 ms video ends during the wait below, which grants the reward.
    videoLasts(500)
    val impressions = server.hits("/imp/4001")
    val clicks = server.hits("/click/4001")
    val ad = rewardedAd()
    ad.load()
    StandIn.waitUntil { events.isNotEmpty() }
    assertEquals(listOf("loaded"), events)
    assertTrue(ad.isReady())

    ad.show()
    val screen = openedScreen()
    assertNotNull(find<BlurVideoView>(screen))
    // The reward is awaited together with the impression; neither is reported synchronously by
    // show().
    StandIn.waitUntil { events.contains("reward 5.0 coins") && server.hits("/imp/4001") > impressions }

    // The control layer over the video is the view whose click counts as an ad click.
    find<ControlLayer>(screen)!!.performClick()
    StandIn.waitUntil { events.contains("clicked") && server.hits("/click/4001") > clicks }

    find<CloseButton>(screen)!!.performClick()
    StandIn.waitUntil { events.contains("dismissed") }
    assertTrue(screen.isFinishing)
    assertFalse(ad.isReady())
    // The reward comes before the click because the click is made only after the video has ended.
    assertEquals(listOf("loaded", "displayed", "reward 5.0 coins", "clicked", "dismissed"), events)
  }

  @Test
  fun showBeforeReadyFailsAndClosingBeforeTheEndGrantsNoReward() {
    // A 1000 ms video, closed before it ends.
    videoLasts(1000)
    val ad = rewardedAd()
    // show() before load fails at once and starts no activity.
    ad.show()
    assertEquals(listOf("display failed"), events)
    assertNull(shadowOf(activity).nextStartedActivity)

    ad.load()
    StandIn.waitUntil { events.contains("loaded") }
    ad.show()
    val screen = openedScreen()
    StandIn.waitUntil { events.contains("displayed") }
    find<CloseButton>(screen)!!.performClick()
    StandIn.waitUntil { events.contains("dismissed") }
    // Long enough for the video to have reached its end.
    StandIn.settle(1500)

    // No reward event: closing before the end withholds it, even after the video's 1000 ms would
    // have passed.
    assertEquals(listOf("display failed", "loaded", "displayed", "dismissed"), events)
  }

  @Test
  fun aLoadWhileAVideoIsOnScreenIsRefusedAndALoadAfterItClosesWorks() {
    // A 60 s video keeps the screen open for the whole test.
    videoLasts(60_000)
    val (ad, screen) = shown()
    StandIn.waitUntil { events.contains("displayed") }

    // Loading while the video is on screen is refused; events.size == 3 waits for exactly that
    // third event.
    ad.load()
    StandIn.waitUntil { events.size == 3 }
    find<CloseButton>(screen)!!.performClick()
    StandIn.waitUntil { events.contains("dismissed") }
    // Once dismissed, the same ad can load again and becomes ready.
    ad.load()
    StandIn.waitUntil { events.size == 5 }

    assertEquals(listOf("loaded", "displayed", "load failed AlreadyShownRewardedError", "dismissed", "loaded"), events)
    assertTrue(ad.isReady())
  }

  @Test
  fun theVideoReplaysAfterItsEndAndReportsItsSoundBackWhenFocusReturns() {
    videoLasts(500)
    val screen = shown().second
    val video = find<BlurVideoView>(screen)!!
    val volumes = mutableListOf<Float>()
    // Installed after the screen opens; it records every volume the video reports.
    video.setVideoInfoListener(object : BlurVideoView.VideoInfoListener {
      override fun videoBufferStart() {}
      override fun videoBufferEnd() {}
      override fun volumeChange(volume: Float) { volumes.add(volume) }
    })
    // The reward means the video has ended, so Replay is clicked only after that.
    StandIn.waitUntil { events.contains("reward 5.0 coins") }

    described(screen, "Replay").performClick()
    // player is a private field of BlurVideoView, read by reflection to check that playback
    // restarted.
    assertTrue(ReflectionHelpers.getField<MediaPlayer>(video, "player").isPlaying)

    // Unmute reports volume 1, losing audio focus must report 0 and regaining it 1 again, which
    // gives the list [1, 0, 1].
    described(screen, "Unmute").performClick()
    val audioManager = screen.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Robolectric's shadow keeps the last focus request, so the test calls its listener directly,
    // as the system would.
    val focus = shadowOf(audioManager).lastAudioFocusRequest.listener
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    assertEquals(listOf(1f, 0f, 1f), volumes)
  }

  /**
   * Finds a view by content description; single() fails unless exactly one view matches.
   */
  private fun described(screen: Activity, description: String): View =
    ArrayList<View>().also {
      screen.window.decorView.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.single()

  /** A rewarded ad loaded and shown, with the screen the SDK opened for it. */
  private fun shown(): Pair<RewardedAd, MNGNativeAdActivity> {
    val ad = rewardedAd()
    ad.load()
    StandIn.waitUntil { events.contains("loaded") }
    ad.show()
    return ad to openedScreen()
  }

  /**
   * Kept in ads, so tearDown destroys it even if the test fails.
   */
  private fun rewardedAd(): RewardedAd =
    RewardedAd(activity, "/demo-app/rewarded").also {
      it.setRewardedAdListener(listener)
      ads.add(it)
    }

  /** Robolectric's media player plays the stand-in ad's video URL for [durationMs]. */
  private fun videoLasts(durationMs: Int) {
    // The URL must match exactly the one the player is given; the base URL already ends in "/".
    // The 0 in MediaInfo is the preparation delay.
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(server.baseUrl() + "video/ad.mp4"),
      ShadowMediaPlayer.MediaInfo(durationMs, 0),
    )
  }

  /** The full-screen ad the SDK started, created and shown as the system would. */
  private fun openedScreen(): MNGNativeAdActivity {
    // nextStartedActivity takes the intent off Robolectric's queue; the activity is then built
    // from it, because the framework never launches it here.
    val intent: Intent = shadowOf(activity).nextStartedActivity
    assertEquals(MNGNativeAdActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(MNGNativeAdActivity::class.java, intent).setup().get()
  }

  private inline fun <reified T : View> find(screen: Activity): T? = find(screen.window.decorView, T::class.java)

  /**
   * Depth-first search by class in which the first match wins.
   */
  private fun <T : View> find(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
    else -> null
  }
}
