/*
 * Checks two kinds of NETWORK_USAGE_REPORTING debug events, both read from a shadowed UID traffic
 * counter. FeatureNetworkUsageTracker reports usage between start and stop for a feature tag.
 * NetworkUsageReporter reports usage since reboot. The shared communicator runs work on an IO
 * scope and collects every exception it is told to log.
 */
package com.zomato.performance.monitoring.network

import com.zomato.performance.ShadowUidTrafficStats
import com.zomato.performance.idle
import com.zomato.performance.idleUntil
import com.zomato.performance.jumbo
import com.zomato.performance.monitoring.network.common.NetworkUsageCommunicator
import com.zomato.performance.monitoring.network.common.NetworkUsageReporter
import com.zomato.performance.monitoring.network.feature.FeatureNetworkUsageTag
import com.zomato.performance.monitoring.network.feature.FeatureNetworkUsageTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Filled by logException; one test expects it to stay empty.
 */
private val errors = mutableListOf<Throwable>()

private val communicator = object : NetworkUsageCommunicator {
    override val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    override fun logException(e: Throwable) { errors += e }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUidTrafficStats::class])
class FeatureNetworkUsageTest {
    private val tracker = FeatureNetworkUsageTracker.getInstance(communicator)

    @Before
    fun setUp() {
        ShadowUidTrafficStats.rxBytes = 10L shl 20
        ShadowUidTrafficStats.txBytes = 1L shl 20
    }

    /**
     * Each call makes a new tag object, so start, stop and isTrackingInProgress must pair tags by
     * their value, not by identity.
     */
    private fun tag(name: String) = object : FeatureNetworkUsageTag {
        override val value = name
    }

    private fun track(feature: String, properties: HashMap<String, String>? = null) {
        tracker.startTracking(tag(feature))
        // Waits until tracking has started so the starting reading comes before the counters move.
        idleUntil { tracker.isTrackingInProgress(tag(feature)) }
        // 5 MB more received and 0.5 MB more sent become downloads=5.0 and uploads=0.5, in MB.
        ShadowUidTrafficStats.rxBytes += 5L shl 20
        ShadowUidTrafficStats.txBytes += 1L shl 19
        tracker.stopTracking(tag(feature), properties)
        // Tracking ends as soon as stopTracking returns; the event arrives later, hence the wait
        // below.
        assertFalse(tracker.isTrackingInProgress(tag(feature)))
        idleUntil { jumbo().isNotEmpty() }
    }

    @Test
    fun featureUsageBetweenStartAndStop() {
        track("search", hashMapOf("screen" to "home"))
        val event = jumbo().single()
        // The fixed keys come first, then time_taken, and the caller's properties end the map.
        assertTrue(event, event.startsWith("AppDebugEventsTracking(eventName=NETWORK_USAGE_REPORTING, snippetInfo=null, " +
            "metaData={feature=search, uploads=0.5, downloads=5.0, time_taken="))
        assertTrue(event, event.endsWith(", screen=home})"))
    }

    @Test
    fun stopWithoutStartAndCallerPropertiesReplacingFixedKeys() {
        // Stopping a tag that never started sends nothing and logs no exception, as the single
        // event and empty errors show.
        tracker.stopTracking(tag("never started"))
        track("cart", hashMapOf("feature" to "checkout", "downloads" to "n/a"))
        repeat(3) { idle() }
        // Caller values replace feature and downloads under the same keys, which keep their place
        // in the order.
        assertTrue(jumbo().single(), jumbo().single().contains("{feature=checkout, uploads=0.5, downloads=n/a, "))
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun usageSinceRebootWithAnUnsupportedCounter() {
        // -1 is TrafficStats' unsupported value, and the expected uploads of 0.0 show it is
        // reported as zero.
        ShadowUidTrafficStats.txBytes = -1
        NetworkUsageReporter.getInstance(communicator).logUsageSinceReboot("startup", hashMapOf("source" to "test"))
        idleUntil { jumbo().isNotEmpty() }
        // The 10 MB since reboot shows as 10.0, and this event has no time_taken key.
        assertEquals("AppDebugEventsTracking(eventName=NETWORK_USAGE_REPORTING, snippetInfo=null, " +
            "metaData={feature=startup, uploads=0.0, downloads=10.0, source=test})", jumbo().single())
    }
}
