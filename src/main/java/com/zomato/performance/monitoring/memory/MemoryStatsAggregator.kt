/*
 * Samples app and device memory figures from MemoryUtils and DeviceStats, either once or on a
 * background job started by runAsync, and delivers each sample to a listener on the main
 * dispatcher. startListening first resets all state through clearStats. Each tick then overwrites
 * the cached snapshot and, if asked, stores it with a timestamp. stopListening cancels the job and
 * hands the stored samples to the stop listener.
 */
package com.zomato.performance.monitoring.memory

import android.util.SparseArray
import com.zomato.performance.deviceinfo.DeviceStats
import com.zomato.performance.utils.exceptionHandler
import com.zomato.performance.utils.runAsync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class MemoryStatsAggregator {

    private var currentMemoryInfo: MemoryInfo? = null

    private val memoryUtils = MemoryUtils()
    private var sampleCount = 0
    /**
     * Keys come from sampleCount, so they run 0, 1, 2 in capture order; each value pairs a
     * snapshot with the System.currentTimeMillis() of its capture.
     */
    private val statSamples = SparseArray<Pair<MemoryInfo,Long>>()
    private var listeningJob: Job? = null

    fun startListening(syncDelayInSec: Long, isPeriodic:Boolean = true, shouldStoreStats:Boolean = false, listener: MemoryStatsListener? = null) {

        // Cancels any earlier job and resets the counter, so the keys of a new run start again at
        // 0.
        clearStats()
        listeningJob = runAsync(syncDelayInSec, isPeriodic) {

            currentMemoryInfo = fetchMemoryInfo()
            if (shouldStoreStats) {
                // With two samples already stored, sampleCount is 2, so this one goes under key 2
                // and the counter moves to 3.
                statSamples.put(sampleCount, Pair(currentMemoryInfo!!, System.currentTimeMillis()))
                sampleCount++
            }
            listener?.let {
                withContext(Dispatchers.Main + exceptionHandler) {
                    it.onNewMemoryStats(currentMemoryInfo!!)
                }
            }
        }
    }

    private fun fetchMemoryInfo(): MemoryInfo {
        val maximumMemoryInMB = memoryUtils.getMaximumMemoryInMB()
        val totalMemoryInMB = memoryUtils.getTotalMemoryInMB()
        val freeMemoryInMB = memoryUtils.getFreeMemoryInMB()
        val nativeAllocatedHeapInMB = memoryUtils.getNativeAllocatedHeapInMB()
        val nativeHeapSizeInMB = memoryUtils.getNativeHeapSizeInMB()
        val nativeHeapFreeInMB = memoryUtils.getNativeHeapFreeInMB()
        val pssAndUssInMB = memoryUtils.pssAndUssInMB
        val pssInMB = pssAndUssInMB.first
        val ussInMB = pssAndUssInMB.second
        val rssInMB = memoryUtils.rssInMB
        val deviceRam = DeviceStats.fetchDeviceRamInMB().toLong()

        return MemoryInfo(
            totalMemoryInMB,
            freeMemoryInMB,
            maximumMemoryInMB,
            nativeAllocatedHeapInMB,
            nativeHeapSizeInMB,
            nativeHeapFreeInMB,
            pssInMB,
            ussInMB,
            rssInMB,
            deviceRam
        )
    }

    fun stopListening(listener: MemoryStatStopListener? = null) {
        listeningJob?.run {
            cancel()
        }
        // The listener gets the aggregator's own array rather than a copy, so a later clearStats
        // or startListening empties what it holds.
        listener?.onListenerStopped(statSamples)
    }

    fun fetchInfo(listener: MemoryStatsListener) {
        // Unlike the listening job, this one-off fetch leaves currentMemoryInfo and the stored
        // samples untouched.
        runAsync(0,false) {
            val memoryInfo = fetchMemoryInfo()
            withContext(Dispatchers.Main + exceptionHandler) {
                listener.onNewMemoryStats(memoryInfo)
            }
        }
    }

    // Fetches fresh memory info and caches it as the current one
    fun getLatestMemoryInfo(): MemoryInfo? {
        // Runs on the caller's thread and reads pssAndUssInMB and rssInMB, which are marked
        // @WorkerThread, so callers should not use the main thread.
        currentMemoryInfo = fetchMemoryInfo()
        return currentMemoryInfo
    }

    fun getCurrentMemoryInfo(): MemoryInfo? = currentMemoryInfo

    fun clearStats() {
        listeningJob?.run {
            cancel()
        }
        sampleCount = 0
        statSamples.clear()
        currentMemoryInfo = null
    }

    interface MemoryStatsListener {
        fun onNewMemoryStats(memoryInfo: MemoryInfo)
    }

    interface MemoryStatStopListener {
        fun onListenerStopped(statList: SparseArray<Pair<MemoryInfo,Long>>)
    }


}
