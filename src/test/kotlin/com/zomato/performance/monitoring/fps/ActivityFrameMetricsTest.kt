/*
 * Feeds fake frame metrics to activities tracked by ActivityFrameMetrics and checks the FPS its
 * communicator receives and the events that reach jumbo(). track registers a new instance on the
 * application before building the activity, so its callbacks see the activity's creation. frames
 * then reports frames one 16.67 ms vsync apart, with one optional 50 ms draw.
 */
package com.zomato.performance.monitoring.fps

import android.app.Activity
import android.view.FrameMetrics
import com.zomato.performance.HomeActivity
import com.zomato.performance.PlainActivity
import com.zomato.performance.idle
import com.zomato.performance.jumbo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder

@RunWith(RobolectricTestRunner::class)
class ActivityFrameMetricsTest {
    private val fps = mutableListOf<Float>()

    private fun <T : Activity> track(activity: Class<T>) = RuntimeEnvironment.getApplication().run {
        registerActivityLifecycleCallbacks(ActivityFrameMetrics(communicator = object : ActivityFrameMetrics.FrameMetricCommunicator {
            override fun reportPerceivedFPS(fps: Float) { this@ActivityFrameMetricsTest.fps += fps }
        }))
        Robolectric.buildActivity(activity).setup().also { idle() }
    }

    /** Frames as the window reports them; the one at [janky] takes 50 ms to draw, the others 5 ms. */
    private fun frames(activity: Activity, count: Int, janky: Int = -1) {
        val start = System.nanoTime()
        repeat(count) { i ->
            val vsync = start + i * 16_666_666L
            shadowOf(activity.window).reportOnFrameMetricsAvailable(FrameMetricsBuilder()
                .setMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP, vsync)
                .setMetric(FrameMetrics.VSYNC_TIMESTAMP, vsync)
                .setMetric(FrameMetrics.DEADLINE, 16_666_666L)
                .setMetric(FrameMetrics.DRAW_DURATION, if (i == janky) 50_000_000L else 5_000_000L)
                .build())
        }
    }

    @Test
    fun fpsForEachBucketOfFifteenFramesAndJankOnDestroy() {
        val controller = track(HomeActivity::class.java)
        frames(controller.get(), 30, janky = 4)
        controller.pause()
        idle()
        // These frames come after pause, and the expectations below count none of them: there are
        // only two buckets and 30 frames in the jank total.
        frames(controller.get(), 15)
        controller.stop().destroy()

        // 50 ms + 14 x 16.67 ms over 15 frames is 18.89 ms a frame; 15 smooth frames are 60 FPS
        assertEquals(listOf(52.94f, 60f), fps.map { Math.round(it * 100) / 100f })
        // Each full bucket of 15 frames gives one FPS_REPORTING event, and destroy gives one
        // JANK_REPORTING event over all 30 frames.
        assertEquals(listOf("FPS_REPORTING" to "FrameInfo(jankyFrames=1, totalFrames=15)",
            "FPS_REPORTING" to "FrameInfo(jankyFrames=0, totalFrames=15)",
            "JANK_REPORTING" to "FrameInfo(jankyFrames=1, totalFrames=30)"),
            jumbo().map { it.substringAfter("eventName=").substringBefore(",") to it.substringAfter("frameInfo=").substringBefore(", networkInfo") })
        // The page name is the activity's simple class name.
        assertEquals(3, jumbo().count { "pageName=HomeActivity" in it })
    }

    @Test
    fun secondInstanceOfAClassIsTrackedOverItsOwnWindow() {
        val first = track(HomeActivity::class.java)
        // The first instance is stopped but never destroyed.
        first.pause().stop()
        val second = Robolectric.buildActivity(HomeActivity::class.java).setup().also { idle() }
        frames(second.get(), 15)
        // Only the second window's 15 frames are counted, as one 60 FPS bucket.
        assertEquals(listOf(60f), fps.map { Math.round(it * 100) / 100f })
    }

    @Test
    fun activityWithoutReportJankIsNotTracked() {
        val controller = track(PlainActivity::class.java)
        frames(controller.get(), 15)
        controller.pause().stop().destroy()
        // PlainActivity gets neither FPS values nor events, even after a full bucket and destroy.
        assertEquals(emptyList<Float>(), fps)
        assertEquals(emptyList<String>(), jumbo())
    }
}
