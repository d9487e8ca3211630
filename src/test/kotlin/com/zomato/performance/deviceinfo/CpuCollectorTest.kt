/*
 * Checks that the CPU collector reports samples once the process is started and an activity is in
 * front. The first sample has zero usage, and later samples keep the configured core count.
 */
package com.zomato.performance.deviceinfo

import com.zomato.performance.CORES
import com.zomato.performance.HomeActivity
import com.zomato.performance.device
import com.zomato.performance.idleUntil
import com.zomato.performance.monitoring.cpu.CpuInfo
import com.zomato.performance.startProcess
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CpuCollectorTest {

    @Test
    fun samplesWhileInFront() {
        val app = device()
        startProcess(app)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val samples = mutableListOf<CpuInfo>()
        DeviceStats.startCpuStatCollector(object : DeviceCpuStatsListener {
            override fun onNewCpuStatsCollected(cpuInfo: CpuInfo) { samples += cpuInfo }
        })
        idleUntil { samples.size >= 2 }
        // availableProcessors comes from the JVM running the test, so this expectation follows the
        // host machine rather than a fixed number.
        assertEquals(CpuInfo(CORES, 100, Runtime.getRuntime().availableProcessors(), 0f), samples[0])
        assertEquals(CORES, samples[1].totalNumberOfCores)
    }
}
