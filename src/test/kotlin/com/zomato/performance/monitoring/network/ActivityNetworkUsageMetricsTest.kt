/*
 * Checks what ActivityNetworkUsageMetrics reports as activities leave, using a shadowed UID
 * traffic counter and recorded media and cache use. setUp registers one instance for lifecycle
 * callbacks. Each page gets a debug event whose metaData holds the usage, and a metric event
 * carrying NetworkInfo. The app gets the same pair only once no tracked activity is left.
 */
package com.zomato.performance.monitoring.network

import com.zomato.performance.HomeActivity
import com.zomato.performance.PlainActivity
import com.zomato.performance.ShadowUidTrafficStats
import com.zomato.performance.idle
import com.zomato.performance.idleUntil
import com.zomato.performance.jumbo
import com.zomato.performance.monitoring.models.MediaType
import com.zomato.performance.monitoring.network.activity.ActivityNetworkUsageMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUidTrafficStats::class])
class ActivityNetworkUsageMetricsTest {
    private val metrics = ActivityNetworkUsageMetrics()

    @Before
    fun setUp() {
        // These are 10 MB and 1 MB in bytes; only the change after the activity starts is expected
        // in the reports.
        ShadowUidTrafficStats.rxBytes = 10L shl 20
        ShadowUidTrafficStats.txBytes = 1L shl 20
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(metrics)
    }

    /** The debug event's fields for [page], and what the metric event carries for it. */
    private fun report(page: String) = jumbo().single { "pageName=$page," in it && "AppDebugEventsTracking" in it }
        .substringAfter("metaData=") + jumbo().single { "pageName=$page," in it && "AppPerfMetric" in it }.substringAfter("networkInfo=")

    private fun leave(vararg controllers: org.robolectric.android.controller.ActivityController<*>) = controllers.forEach {
        it.pause()
        repeat(3) { idle() }
        it.stop().destroy()
    }

    @Test
    fun pageAndAppUsageWhenTheActivityGoes() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Lets the work started with the activity run before the counters move.
        repeat(3) { idle() }
        // 2 MB more received and 1 MB more sent give downloads=2048 and uploads=1024, in KB, for
        // both the page and the app.
        ShadowUidTrafficStats.rxBytes += 2L shl 20
        ShadowUidTrafficStats.txBytes += 1L shl 20
        leave(home)
        idleUntil { jumbo().size == 4 }
        for (page in listOf("Home", "App")) {
            assertTrue(report(page), report(page).startsWith("{downloads=2048, uploads=1024, "))
            assertTrue(report(page), "NetworkInfo(downloadsInKB=2048, uploadsInKB=1024, " in report(page))
        }
    }

    @Test
    fun mediaAndCacheForThePageAndTheApp() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        metrics.recordMediaUsage(MediaType.IMAGE, "a", 100, "Home", null)
        metrics.recordMediaUsage(MediaType.VIDEO, "b", 300, "Home", null)
        // A null page name counts only toward the app's totals.
        metrics.recordMediaUsage(MediaType.IMAGE, "c", 50, null, null)
        metrics.recordCacheUsage(MediaType.IMAGE, "a", true, "Home", null)
        metrics.recordCacheUsage(MediaType.IMAGE, "c", false, "Home", null)
        metrics.recordCacheUsage(MediaType.IMAGE, "d", true, null, null)
        leave(home)
        idleUntil { jumbo().size == 4 }
        // For Home, 1 hit in 2 image lookups is 0.50, and with no video lookups the ratio is 0.00.
        assertTrue(report("Home"), report("Home").contains("image_downloads=100, video_downloads=300, " +
            "image_cache_hit_ratio=0.50, video_cache_hit_ratio=0.00}"))
        // The app adds the null-page records: 100 + 50 image units, and 2 hits in 3 lookups, shown
        // as 0.67.
        assertTrue(report("App"), report("App").contains("image_downloads=150, video_downloads=300, " +
            "image_cache_hit_ratio=0.67, video_cache_hit_ratio=0.00}"))
        // The metric event keeps the full double that the debug event shows to two places.
        assertTrue(report("App"), report("App").contains("imageDownloadsInKB=150, videoDownloadsInKB=300, " +
            "imageCacheHitRatio=0.6666666666666666, videoCacheHitRatio=0.0)"))
    }

    @Test
    fun classNameWithoutPageNameAndAppReportOnlyWhenTheLastActivityGoes() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val plain = Robolectric.buildActivity(PlainActivity::class.java).setup()
        leave(plain)
        repeat(3) { idle() }
        // PlainActivity has no page name, so its class name is used, and it still gets both
        // events.
        assertEquals(2, jumbo().count { "pageName=PlainActivity," in it })
        // Home is still alive, so the app has not reported yet.
        assertEquals(0, jumbo().count { "pageName=App," in it })
        leave(home)
        idleUntil { jumbo().count { "pageName=App," in it } == 2 }
    }
}
