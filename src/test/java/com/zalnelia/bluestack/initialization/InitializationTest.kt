/*
 * Robolectric tests of SDK initialization: the adapter statuses returned, and how the fetched
 * dispatcher configuration is reused, refetched after expiry, kept on a not-modified answer and
 * rejected when malformed. Fetch counts are read from the server before each action and compared
 * afterwards, because only the difference shows whether a call went to the network. setUp only
 * resets, so each test initializes with the app id it needs.
 */
package com.zalnelia.bluestack.initialization

import com.soltebex.SolteBexFactory
import com.soltebex.test.StandIn
import com.soltebex.util.MNGSharedPreferences
import com.zalnelia.bluestack.BlueStack
import com.zalnelia.bluestack.initialization.AdapterStatus.AdapterState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitializationTest {
  private val server = StandIn.server
  private val context = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    StandIn.reset()
  }

  @After
  fun tearDown() = StandIn.waitForSdkThreads()

  @Test
  fun initializeReportsEveryConfiguredAdapterFromTheDispatcher() {
    // StandIn.initialize returns the status; mngPerf must be READY, while criteo and adMob are
    // NOT_READY with descriptions containing "not found".
    val status = StandIn.initialize("demo-app")

    val map = status.adapterStatusMap
    assertEquals(AdapterState.READY, map.getValue("mngPerf").state)
    assertEquals(AdapterState.NOT_READY, map.getValue("criteo").state)
    assertTrue(map.getValue("criteo").description.contains("not found"))
    assertEquals(AdapterState.NOT_READY, map.getValue("adMob").state)
    assertTrue(map.getValue("adMob").description.contains("AdMobAdapterInitializer not found"))
    assertTrue(BlueStack.isInitialized)
    // Initialization also registers the app's placements with their ad servers.
    assertTrue(SolteBexFactory.getPlacementsAdServers().containsKey("/demo-app/banner"))
  }

  @Test
  fun storedConfigurationIsReusedUntilItExpiresAndPerAppId() {
    StandIn.initialize("demo-app")
    val fetches = server.dispatcherFetches("demo-app")

    // A second initialize inside the Expires window must reuse the stored configuration.
    StandIn.initialize("demo-app")
    assertEquals("no fetch before Expires", fetches, server.dispatcherFetches("demo-app"))

    val otherFetches = server.dispatcherFetches("other-app")
    // Storage is per app id: a different id fetches once, even while demo-app's configuration is
    // still fresh.
    StandIn.initialize("other-app")
    assertEquals(otherFetches + 1, server.dispatcherFetches("other-app"))

    // Later answers carry an Expires date 60 s in the past. The expected fetches + 2 means both
    // calls reach the server, and the second can only do so because the first call's answer was
    // already expired.
    server.setExpiresSeconds(-60)
    StandIn.initialize("demo-app")
    StandIn.initialize("demo-app")
    assertEquals("fetched again once expired", fetches + 2, server.dispatcherFetches("demo-app"))
  }

  @Test
  fun notModifiedKeepsTheStoredConfiguration() {
    server.setExpiresSeconds(-60)
    StandIn.initialize("demo-app")
    // The persisted dispatcher and expiry are read after the reset and kept, so they can be
    // compared after the not-modified answer.
    StandIn.reset()
    val preferences = MNGSharedPreferences(context)
    val stored = preferences.dispatcher
    val expired = preferences.expiresDate
    val fetches = server.dispatcherFetches("demo-app")

    // An expired configuration is fetched again when a placement is set.
    server.setNotModified(true)
    SolteBexFactory(context).setPlacementId("/demo-app/banner")
    // Waits for the fetch and then for a changed expiry: the not-modified answer is expected to
    // update the expiry date and leave the stored dispatcher as it was.
    StandIn.waitUntil { server.dispatcherFetches("demo-app") == fetches + 1 }
    StandIn.waitUntil { preferences.expiresDate != expired }
    StandIn.settle()

    assertEquals(stored, preferences.dispatcher)
    assertTrue(SolteBexFactory.getPlacementsAdServers().containsKey("/demo-app/banner"))
  }

  @Test
  fun unknownAppIdReachesTheListenerOnceWithNoAdapter() {
    BlueStack.setInitializer(SdkInitializer())
    // Statuses go into a list and settle() follows, so a second listener call would show.
    val statuses = mutableListOf<InitializationStatus>()
    BlueStack.initialize(context, "unknown-app") { statuses.add(it) }
    StandIn.waitUntil { statuses.isNotEmpty() }
    StandIn.settle()

    // An unknown app id gives one status with no adapters and leaves the SDK uninitialized.
    assertEquals(1, statuses.size)
    assertTrue(statuses[0].adapterStatusMap.isEmpty())
    assertFalse(BlueStack.isInitialized)
  }

  @Test
  fun placementMissingARequiredKeyFailsTheConfiguration() {
    // other-app is configured first, so the test can check that the broken configuration does not
    // disturb an existing one.
    StandIn.initialize("other-app")
    val fetches = server.dispatcherFetches("broken-app")
    BlueStack.setInitializer(SdkInitializer())
    BlueStack.initialize(context, "broken-app") {}
    // There is no listener result to await; the wait is on the fetch reaching the server, and
    // settle() lets its answer be processed.
    StandIn.waitUntil { server.dispatcherFetches("broken-app") == fetches + 1 }
    StandIn.settle()

    // None of the broken app's placements are registered, while other-app's banner placement
    // survives.
    assertNull(SolteBexFactory.getPlacementsAdServers()["/broken-app/banner"])
    assertNotNull(SolteBexFactory.getPlacementsAdServers()["/other-app/banner"])
  }
}
