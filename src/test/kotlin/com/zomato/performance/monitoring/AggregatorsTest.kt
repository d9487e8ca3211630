/*
 * Covers the two aggregators used directly. storedSeriesAndOneShotFetch runs both with storage on,
 * stops them, checks the returned series and then does a one-shot fetch. The CPU test calls
 * getLatestCpuStats on its own to show that usage is computed between two calls and scaled by the
 * core count.
 */
package com.zomato.performance.monitoring

import android.system.OsConstants
import android.util.SparseArray
import com.zomato.performance.HomeActivity
import com.zomato.performance.burnCpu
import com.zomato.performance.device
import com.zomato.performance.idle
import com.zomato.performance.idleUntil
import com.zomato.performance.monitoring.cpu.CpuInfo
import com.zomato.performance.monitoring.cpu.CpuStatsAggregator
import com.zomato.performance.monitoring.memory.MemoryInfo
import com.zomato.performance.monitoring.memory.MemoryStatsAggregator
import com.zomato.performance.startProcess
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowOs
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AggregatorsTest {

    @Test
    fun storedSeriesAndOneShotFetch() {
        val app = device()
        startProcess(app)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val cpu = CpuStatsAggregator()
        val memory = MemoryStatsAggregator()
        var cpuSamples = 0
        var memorySamples = 0
        // With shouldStoreStats = true, stopListening hands the samples collected so far to the
        // stop listener.
        cpu.startListening(1, shouldStoreStats = true, listener = object : CpuStatsAggregator.CpuStatsListener {
            override fun onNewCpuStats(cpuInfo: CpuInfo) { cpuSamples++ }
        })
        memory.startListening(1, shouldStoreStats = true, listener = object : MemoryStatsAggregator.MemoryStatsListener {
            override fun onNewMemoryStats(memoryInfo: MemoryInfo) { memorySamples++ }
        })
        idleUntil { cpuSamples >= 2 && memorySamples >= 2 }

        var cpuSeries: SparseArray<Pair<CpuInfo, Long>>? = null
        var memorySeries: SparseArray<Pair<MemoryInfo, Long>>? = null
        cpu.stopListening(object : CpuStatsAggregator.CpuStatStopListener {
            override fun onListenerStopped(statList: SparseArray<Pair<CpuInfo, Long>>) { cpuSeries = statList }
        })
        memory.stopListening(object : MemoryStatsAggregator.MemoryStatStopListener {
            override fun onListenerStopped(statList: SparseArray<Pair<MemoryInfo, Long>>) { memorySeries = statList }
        })
        for (series in listOf(cpuSeries!!, memorySeries!!)) {
            assertTrue(series.size() >= 2)
            // Keys run 0, 1, 2 and so on with no gaps, in sample order.
            for (i in 0 until series.size()) assertEquals(i, series.keyAt(i))
            // The Long paired with each sample does not decrease from the first sample to the
            // second.
            assertTrue(series.valueAt(1).second >= series.valueAt(0).second)
        }

        idle(1000)
        var oneCpu: CpuInfo? = null
        var oneMemory: MemoryInfo? = null
        cpu.fetchInfo(object : CpuStatsAggregator.CpuStatsListener {
            override fun onNewCpuStats(cpuInfo: CpuInfo) { oneCpu = cpuInfo }
        })
        memory.fetchInfo(object : MemoryStatsAggregator.MemoryStatsListener {
            override fun onNewMemoryStats(memoryInfo: MemoryInfo) { oneMemory = memoryInfo }
        })
        idleUntil { oneCpu != null && oneMemory != null }
    }

    @Test
    fun cpuUsageIsMeasuredBetweenTwoSamplesRelativeToCores() {
        device()
        // 64 cores, set after device() so it overrides that function's value of 4.
        ShadowOs.setSysconfValue(OsConstants._SC_NPROCESSORS_CONF, 64)
        val cpu = CpuStatsAggregator()
        // The first call has no earlier sample to compare with, so usage is 0.
        assertEquals(0f, cpu.getLatestCpuStats()!!.relAvgUsagePercent)
        // Called again straight away, with no time passed, the aggregator returns null.
        assertNull(cpu.getLatestCpuStats())

        burnCpu()
        // Moves the system clock 10 s forward, making the span between the two reads about 10 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        val usage = cpu.getLatestCpuStats()
        assertNotNull(usage)
        assertEquals(64L, usage!!.totalNumberOfCores)
        // The 10 % bound rules out a figure not scaled by cores. 1.1 s of CPU time over 10 s is 11
        // % of one core, but about 0.17 % of 64 cores.
        assertTrue(usage.relAvgUsagePercent > 0f && usage.relAvgUsagePercent < 100f / 10)
    }
}
