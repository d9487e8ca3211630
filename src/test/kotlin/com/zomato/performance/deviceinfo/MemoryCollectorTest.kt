/*
 * Checks that a memory collector stopped before any activity is in front reports nothing and
 * leaves no cached memory info. It then checks that starting the same listener again, with an
 * activity in front, produces samples carrying the 4096 MB device RAM and a positive max memory.
 */
package com.zomato.performance.deviceinfo

import android.content.Context
import com.zomato.performance.HomeActivity
import com.zomato.performance.device
import com.zomato.performance.idle
import com.zomato.performance.idleUntil
import com.zomato.performance.monitoring.memory.MemoryInfo
import com.zomato.performance.startProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryCollectorTest {

    @Test
    fun samplesWhileInFrontAndNothingAfterAStopInTheBackground() {
        val app = device()
        DeviceStats.initialiseDeviceStats(object : DeviceStatsCommunicator {
            override fun logError(tag: String, logMessage: String?, exception: Exception?) {}
            override fun logAndPrintException(exception: Throwable) {}
            override fun getApplicationContext(): Context = app
        })
        startProcess(app)
        val samples = mutableListOf<MemoryInfo>()
        val listener = object : DeviceMemoryStatsListener {
            override fun onNewMemoryStatsCollected(memoryInfo: MemoryInfo) { samples += memoryInfo }
        }
        DeviceStats.startMemoryStatCollector(listener)
        // Stops while the app is still in the background, before the activity below comes to the
        // front.
        DeviceStats.stopStatsCollectors()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Ten idles are 2 s on the looper, giving a collector that was wrongly left running time
        // to report.
        repeat(10) { idle() }
        assertTrue(samples.isEmpty())
        assertNull(DeviceStats.getDevicePerformanceStats(app, LAST_FETCHED_INFO)!!.deviceMemoryInfo)

        DeviceStats.startMemoryStatCollector(listener)
        idleUntil { samples.size >= 2 }
        // The second sample is checked because the wait above guarantees at least two.
        assertEquals(4096L, samples[1].deviceRamInMB)
        assertTrue(samples[1].maxMemoryInMB > 0)
    }
}
