/*
 * Gathers device RAM, memory and CPU statistics into one DeviceInfo cached by this singleton. The
 * start methods launch lazily built aggregators and forward updates to optional listeners.
 * getDevicePerformanceStats reads the aggregators, falls back to the cache when they have no data,
 * and writes the results back. initialiseDeviceStats supplies the communicator for error logging
 * and the Context; without it, fetchDeviceRamInMB returns 0.
 */
package com.zomato.performance.deviceinfo

import android.app.ActivityManager
import android.content.Context
import com.zomato.performance.monitoring.cpu.CpuInfo
import com.zomato.performance.monitoring.cpu.CpuStatsAggregator
import com.zomato.performance.monitoring.memory.MemoryInfo
import com.zomato.performance.monitoring.memory.MemoryStatsAggregator

object DeviceStats {

    private const val logTag = "DeviceStats"
    /**
     * Created on first access; stopStatsCollectors and getDevicePerformanceStats read value and so
     * create it even if collection never started.
     */
    private val memoryStatsAggregator : Lazy<MemoryStatsAggregator>
    = lazy { createMemoryStatsAggregator()}

    private val cpuStatsAggregator : Lazy<CpuStatsAggregator>
            = lazy { createCpuStatsAggregator()}

    /**
     * Shared cache written by fetchDeviceRamInMB and getDevicePerformanceStats; never reset here.
     */
    private var deviceInfo: DeviceInfo? = null
    private var statsCommunicator : DeviceStatsCommunicator? = null
    private var activityManager : ActivityManager? = null

    private fun createMemoryStatsAggregator() = MemoryStatsAggregator()

    private fun createCpuStatsAggregator() = CpuStatsAggregator()

    /**
     * Keeps the ActivityManager after the first lookup. Any Throwable yields 0; if the service is
     * not an ActivityManager, the unfilled MemoryInfo's totalMem is returned.
     */
    fun readTotalRam(context: Context) : Long {
        try {
            if (activityManager == null) {
                activityManager =
                    (context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            }
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memoryInfo)
            return memoryInfo.totalMem
        } catch (e : Throwable) {
            return 0L
        }
    }

    fun initialiseDeviceStats(communicator: DeviceStatsCommunicator) {
        statsCommunicator = communicator
    }

    /**
     * Polls with a 5 second sync delay; a null listener still starts collection, and updates are
     * dropped.
     */
    fun startMemoryStatCollector(listener: DeviceMemoryStatsListener? = null) {
        memoryStatsAggregator.value.startListening(syncDelayInSec = 5L,
            listener = object : MemoryStatsAggregator.MemoryStatsListener {
                override fun onNewMemoryStats(memoryInfo: MemoryInfo) {
                    listener?.onNewMemoryStatsCollected(memoryInfo)
                }
            })
    }

    fun startCpuStatCollector(listener: DeviceCpuStatsListener? = null) {
        cpuStatsAggregator.value.startListening(syncDelayInSec = 5L,
            listener = object : CpuStatsAggregator.CpuStatsListener {
                override fun onNewCpuStats(cpuInfo: CpuInfo) {
                    listener?.onNewCpuStatsCollected(cpuInfo)
                }
            })
    }

    /**
     * Only clears each aggregator's stats, instantiating them if unused.
     */
    fun stopStatsCollectors() {
        cpuStatsAggregator.value.clearStats()
        memoryStatsAggregator.value.clearStats()
    }

    /**
     * RAM is read only while no DeviceInfo exists; afterwards cached deviceRam is reused even if
     * 0. For example, 4294967296 bytes give 4096.0 MB.
     */
    fun fetchDeviceRamInMB() = statsCommunicator?.getApplicationContext()?.run {
        var ramInBytes = deviceInfo?.deviceRam ?: 0L

        if (deviceInfo == null) {
            ramInBytes = readTotalRam(this)
            if (deviceInfo == null) deviceInfo = DeviceInfo()
            deviceInfo?.deviceRam = ramInBytes
        }

        return@run convertBytesToMB(ramInBytes)
    } ?: 0f

    fun getDevicePerformanceStats(
        context: Context,
        fetchType: Int = LAST_FETCHED_INFO
    ): DeviceInfo? {
        // Fetch memory stats
        val memoryInfo = when(fetchType) {
            // With no aggregator data, logs an error and falls back to cached memory info with
            // pss, uss and rss zeroed, or null if nothing is cached.
            LAST_FETCHED_INFO -> {
                val memory = memoryStatsAggregator.value.getCurrentMemoryInfo()
                if (memory == null) {
                    statsCommunicator?.logError(logTag, exception = DeviceStatsFetchException(
                        "memoryStatsAggregator didn't start yet. Start by calling startMemoryStatCollector method.",
                        null))
                }
                memory ?: deviceInfo?.deviceMemoryInfo?.run {
                    copy(pssInMB = 0L, ussInMB = 0L, rssInMB = 0L)
                }
            }
            // Reads the aggregator directly, without logging or fallback.
            LATEST_INFO -> {
                memoryStatsAggregator.value.getLatestMemoryInfo()
            }
            else -> null
        }

        // Fetch cpu stats
        val cpuInfo = when (fetchType) {
            LAST_FETCHED_INFO -> {
                val cpu = cpuStatsAggregator.value.getCurrentCpuInfo()
                if (cpu == null) {
                    statsCommunicator?.logError(logTag, exception = DeviceStatsFetchException(
                        "cpuStatsAggregator didn't start yet. Start by calling startCpuStatCollector method.",
                        null))
                }

                // Cached CPU fallback with availableNumberOfCores reset to 0.
                cpu ?: deviceInfo?.deviceCpuInfo?.run {
                    copy(availableNumberOfCores = 0)
                }
            }
            LATEST_INFO -> {
                cpuStatsAggregator.value.getLatestCpuStats()
            }
            else -> null
        }

        if (deviceInfo == null) deviceInfo = DeviceInfo()

        // Overwritten unconditionally, so an unknown fetchType or a null latest result stores
        // null.
        deviceInfo?.deviceCpuInfo = cpuInfo
        deviceInfo?.deviceMemoryInfo = memoryInfo

        // A read that returned 0 is retried on the next call.
        if (deviceInfo?.deviceRam == 0L) {
            deviceInfo?.deviceRam = readTotalRam(context)
        }

        // Returns the cached instance itself, so caller changes alter the cache.
        return deviceInfo
    }

}
