/*
 * Covers the DeviceStats calls that need no running collector: the RAM read, its MB and GB forms,
 * and the low-end rule. It also covers getDevicePerformanceStats before any collector starts, for
 * each fetch type. setUp initialises DeviceStats with a communicator that keeps every logged
 * exception in errors.
 */
package com.zomato.performance.deviceinfo

import android.app.Application
import android.content.Context
import com.zomato.performance.RAM
import com.zomato.performance.device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceStatsTest {
    private lateinit var app: Application
    private val errors = mutableListOf<Exception?>()

    @Before
    fun setUp() {
        app = device()
        DeviceStats.initialiseDeviceStats(object : DeviceStatsCommunicator {
            override fun logError(tag: String, logMessage: String?, exception: Exception?) { errors += exception }
            override fun logAndPrintException(exception: Throwable) {}
            override fun getApplicationContext(): Context = app
        })
    }

    @Test
    fun ramAndLowEndRule() {
        assertEquals(RAM, DeviceStats.readTotalRam(app))
        assertEquals(4096f, DeviceStats.fetchDeviceRamInMB())
        // 3L shl 30 bytes is exactly 3 GB, so the division leaves no fraction.
        assertEquals(3f, convertBytesToGB(3L shl 30))
        // 4 GiB and 3 GiB are not low end, 2 GiB is, and a RAM of 0 or a null DeviceInfo is not
        // treated as low end.
        assertFalse(shouldDisableNonMediaAssets(DeviceInfo(deviceRam = RAM)))
        assertFalse(shouldDisableNonMediaAssets(DeviceInfo(deviceRam = 3L shl 30)))
        assertTrue(shouldDisableNonMediaAssets(DeviceInfo(deviceRam = 2L shl 30)))
        assertFalse(shouldDisableNonMediaAssets(DeviceInfo(deviceRam = 0)))
        assertFalse(shouldDisableNonMediaAssets(null))
    }

    @Test
    fun performanceStatsBeforeCollectorsStartAndUnknownFetchType() {
        val before = DeviceStats.getDevicePerformanceStats(app, LAST_FETCHED_INFO)!!
        assertNull(before.deviceMemoryInfo)
        assertNull(before.deviceCpuInfo)
        assertEquals(RAM, before.deviceRam)
        // The messages name the missing collector after the word "calling", one error each, memory
        // first.
        assertEquals(listOf("startMemoryStatCollector", "startCpuStatCollector"),
            errors.map { (it as DeviceStatsFetchException).message!!.substringAfter("calling ").substringBefore(" ") })

        // LATEST_INFO reads fresh values even with no collector running.
        val latest = DeviceStats.getDevicePerformanceStats(app, LATEST_INFO)!!
        assertEquals(4096L, latest.deviceMemoryInfo!!.deviceRamInMB)
        assertNotNull(latest.deviceCpuInfo)

        // A fetch type that is neither LAST_FETCHED_INFO nor LATEST_INFO still returns stats, but
        // with no memory or CPU info.
        val unknown = DeviceStats.getDevicePerformanceStats(app, 99)!!
        assertNull(unknown.deviceMemoryInfo)
        assertNull(unknown.deviceCpuInfo)
    }
}
