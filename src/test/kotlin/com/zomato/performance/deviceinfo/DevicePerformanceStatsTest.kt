/*
 * Checks LAST_FETCHED_INFO over a collector's life. While both collectors run, the stats equal
 * their latest samples and no error is logged. After stopCollectors, no further samples arrive and
 * the cached stats come back with the process memory sizes and available cores set to 0. The two
 * errors logged by that last read are the only ones.
 */
package com.zomato.performance.deviceinfo

import android.content.Context
import com.zomato.performance.HomeActivity
import com.zomato.performance.burnCpu
import com.zomato.performance.device
import com.zomato.performance.idle
import com.zomato.performance.idleUntil
import com.zomato.performance.monitoring.cpu.CpuInfo
import com.zomato.performance.monitoring.memory.MemoryInfo
import com.zomato.performance.startProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicePerformanceStatsTest {

    @Test
    fun currentSnapshotThenStopThenCachedWithUsageZeroed() {
        val app = device()
        val errors = mutableListOf<String>()
        DeviceStats.initialiseDeviceStats(object : DeviceStatsCommunicator {
            // Each logged error must carry an exception with a message; otherwise the !! throws
            // and the test fails.
            override fun logError(tag: String, logMessage: String?, exception: Exception?) { errors += exception!!.message!! }
            override fun logAndPrintException(exception: Throwable) {}
            override fun getApplicationContext(): Context = app
        })
        startProcess(app)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val memory = mutableListOf<MemoryInfo>()
        val cpu = mutableListOf<CpuInfo>()
        DeviceStats.startMemoryStatCollector(object : DeviceMemoryStatsListener {
            override fun onNewMemoryStatsCollected(memoryInfo: MemoryInfo) { memory += memoryInfo }
        })
        DeviceStats.startCpuStatCollector(object : DeviceCpuStatsListener {
            // Stores a copy, so the comparisons below use the values as they were at report time.
            override fun onNewCpuStatsCollected(cpuInfo: CpuInfo) { cpu += cpuInfo.copy() }
        })
        idleUntil { memory.isNotEmpty() && cpu.isNotEmpty() }
        burnCpu()
        idleUntil { cpu.size >= 2 }
        // burnCpu between two samples is what makes the second sample's usage positive.
        assertTrue(cpu.last().relAvgUsagePercent > 0f)
        val current = DeviceStats.getDevicePerformanceStats(app, LAST_FETCHED_INFO)!!
        assertEquals(memory.last(), current.deviceMemoryInfo)
        assertEquals(cpu.last(), current.deviceCpuInfo)
        assertEquals(emptyList<String>(), errors)

        DeviceStats.stopStatsCollectors()
        val stopped = memory.size + cpu.size
        // 60 idles are 12 s on the looper and 6 s of real time, long enough for any sample still
        // scheduled to show up.
        repeat(60) { idle() }
        assertEquals(stopped, memory.size + cpu.size)

        val cached = DeviceStats.getDevicePerformanceStats(app, LAST_FETCHED_INFO)!!
        // Only PSS, USS and RSS become 0; every other memory field stays as last sampled.
        assertEquals(memory.last().copy(pssInMB = 0, ussInMB = 0, rssInMB = 0), cached.deviceMemoryInfo)
        assertEquals(cpu.last().copy(availableNumberOfCores = 0), cached.deviceCpuInfo)
        assertEquals(2, errors.size)
    }
}
