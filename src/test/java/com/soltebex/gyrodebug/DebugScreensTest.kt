/*
 * Drives BlueStackDebugActivity by clicking its text buttons and reading the text of the views it
 * adds. Debug Placements lists the placements recorded by a banner load, and Mediation Settings
 * reports libraries. The back key closes an open screen without finishing the activity, while the
 * activity's close button finishes it. Reset Cache removes the stored dispatcher, so the next
 * initialize fetches it again.
 */
package com.soltebex.gyrodebug

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.soltebex.test.StandIn
import com.soltebex.util.MNGSharedPreferences
import com.soltebex.views.CloseButton
import com.soltebex.views.MediationSettingsView
import com.soltebex.views.PlacementsDebugView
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
class DebugScreensTest {
  private val server = StandIn.server

  @Before
  fun setUp() {
    StandIn.reset()
    StandIn.initialize("demo-app")
  }

  @After
  fun tearDown() = StandIn.waitForSdkThreads()

  @Test
  fun debugActivityListsPlacementsAndLibrariesAndCloses() {
    // Empties the recorded placements so the listing comes from this test's load alone.
    PlacementQueueHolder.placements.clear()
    StandIn.loadBanner("/demo-app/banner-appsfire")
    val activity = Robolectric.buildActivity(BlueStackDebugActivity::class.java).setup().get()
    // The activity's root layout; opened screens are added as its last child.
    val container = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    click(activity, "Debug Placements")
    val placements = container.getChildAt(container.childCount - 1) as PlacementsDebugView
    val listing = texts(placements).joinToString("\n")
    assertTrue(listing, listing.contains("Placement id : /demo-app/banner-appsfire"))
    assertTrue(listing, listing.contains("methode : createBanner"))
    find<CloseButton>(placements)!!.performClick()
    // Closing removes the screen, leaving the root with its single original child.
    assertEquals(1, container.childCount)

    click(activity, "Mediation Settings")
    val mediation = container.getChildAt(container.childCount - 1) as MediationSettingsView
    val settings = texts(mediation).joinToString("\n")
    assertTrue(settings, settings.contains("OM SDK : Ok -version : 1.0.0-stand-in"))
    assertTrue(settings, settings.contains("Criteo : missing library"))
    assertFalse(settings, settings.contains("missing manifest declaration"))
    // Back is pressed while the mediation screen is open; it closes that screen, not the activity.
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    assertEquals(1, container.childCount)
    assertFalse(activity.isFinishing)

    find<CloseButton>(container)!!.performClick()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun resetCacheClearsTheStoredConfiguration() {
    // Counts the configuration fetches so far for this app id, to see exactly one more after the
    // reset.
    val fetches = server.dispatcherFetches("demo-app")
    val activity = Robolectric.buildActivity(BlueStackDebugActivity::class.java).setup().get()

    click(activity, "Reset Cache")
    assertNull(MNGSharedPreferences(activity).dispatcher)

    StandIn.initialize("demo-app")
    assertEquals(fetches + 1, server.dispatcherFetches("demo-app"))
  }

  private fun click(activity: Activity, text: String) {
    // The last match in depth-first order favors views added later, such as an open screen; idling
    // then runs any work the click posts.
    allViews(activity.window.decorView).filterIsInstance<TextView>().last { it.text == text }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun texts(view: View): List<String> = allViews(view).filterIsInstance<TextView>().map { it.text.toString() }

  /**
   * Takes the last view of type T in depth-first order, so the close button found belongs to the
   * latest added screen, if any.
   */
  private inline fun <reified T : View> find(view: View): T? = allViews(view).filterIsInstance<T>().lastOrNull()

  private fun allViews(view: View): List<View> = listOf(view) +
    if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()
}
