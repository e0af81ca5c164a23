/*
 * Checks that one banner load produces a debug event and an analytics record on the StandIn
 * server. It also checks that MNGAnalyticsService, once started, holds uploads until its interval
 * ends and stops itself when nothing is left.
 */
package com.soltebex

import android.os.Looper
import com.soltebex.service.MNGAnalyticsService
import com.soltebex.test.StandIn
import com.soltebex.util.MNGUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
  private val server = StandIn.server
  private val placementId = "/demo-app/banner-appsfire"

  @Before
  fun setUp() {
    StandIn.reset()
    StandIn.initialize("demo-app")
  }

  @After
  fun tearDown() = StandIn.waitForSdkThreads()

  @Test
  fun debugRequestEventReachesTheStandInWithItsStack() {
    val before = server.events().size
    StandIn.loadBanner(placementId)
    StandIn.waitUntil { server.events().size > before }

    // The upload is a JSON object whose event array holds this load; its status fields are strings
    // here.
    val event = JSONObject(server.events().last()).getJSONArray("event").getJSONObject(0)
    assertEquals(placementId, event.getString("placementId"))
    assertEquals("createBanner", event.getString("method"))
    assertEquals("1", event.getString("status"))
    val stack = event.getJSONArray("stack").getJSONObject(0)
    assertEquals("appsfire", stack.getString("adserver"))
    assertEquals("1", stack.getString("status"))
  }

  @Test
  fun requestAnalyticsReachTheStandIn() {
    val before = server.analytics().size
    StandIn.loadBanner(placementId)
    StandIn.waitUntil { server.analytics().size > before }

    // Analytics are a JSON array of records, with result as a number rather than a string.
    val request = JSONArray(server.analytics().last()).getJSONObject(0)
    assertEquals(placementId, request.getString("placementId"))
    assertEquals("appsfire", request.getString("adserver"))
    assertEquals(1, request.getInt("result"))
  }

  @Test
  fun serviceUploadsBothStoresAtTheirIntervalAndStopsWhenNothingIsLeft() {
    // Intervals of "5", so advancing the looper 5 s below makes the held uploads due.
    server.setEventInterval("5")
    server.setAnalyticsInterval("5")
    val events = server.events().size
    val analytics = server.analytics().size
    StandIn.loadBanner(placementId)
    StandIn.waitUntil { server.events().size > events && server.analytics().size > analytics }
    // Lets the first uploads finish before the started services are inspected.
    StandIn.waitForSdkThreads()
    val app = shadowOf(RuntimeEnvironment.getApplication())
    // Two services were asked to start; only the first, the analytics one, is run here.
    assertEquals(2, app.allStartedServices.size)
    val started = app.nextStartedService
    assertEquals(MNGAnalyticsService::class.java.name, started.component!!.className)
    // Robolectric only records the start, so the service is built and started by hand from that
    // intent.
    val controller = Robolectric.buildService(MNGAnalyticsService::class.java, started).create().startCommand(0, 1)
    assertTrue(MNGUtils.isMyServiceRunning())

    StandIn.loadBanner(placementId)
    StandIn.settle(500)
    // Half a second later, the second load's uploads are still held.
    assertEquals("kept until the interval ends", events + 1, server.events().size)
    assertEquals(analytics + 1, server.analytics().size)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    StandIn.waitUntil { server.events().size > events + 1 && server.analytics().size > analytics + 1 }
    // Another 5 s with nothing stored lets the service stop itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    assertFalse(MNGUtils.isMyServiceRunning())
  }
}
