/*
 * Turns successive /proc samples from CpuUtils into average CPU usage per core by comparing each
 * sample's CPU seconds and run seconds with the previous sample's. Every call to computeCpuInfo
 * moves the same previous/current pair, whether it comes from the periodic job, fetchInfo or
 * getLatestCpuStats, so interleaved calls shorten each other's window. The periodic job can also
 * keep each result in statsHistory, which stopListening hands out.
 */
package com.zomato.performance.monitoring.cpu

import android.util.SparseArray
import com.zomato.performance.utils.exceptionHandler
import com.zomato.performance.utils.runAsync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlin.math.max

class CpuStatsAggregator {

    interface CpuStatsListener {
        fun onNewCpuStats(cpuInfo: CpuInfo)
    }

    interface CpuStatStopListener {
        fun onListenerStopped(statList: SparseArray<Pair<CpuInfo, Long>>)
    }

    private val cpuUtils = CpuUtils()
    private var previousIntermediateInfo: CpuIntermediateInfo? = null
    private var currentIntermediateInfo: CpuIntermediateInfo? = null
    private var latestCpuInfo: CpuInfo? = null
    private var listeningJob: Job? = null

    /**
     * Keyed by a sequential index from 0; each value pairs a CpuInfo with the wall-clock
     * milliseconds when it was stored.
     */
    private val statsHistory: SparseArray<Pair<CpuInfo, Long>> = SparseArray()
    private var nextStatIndex: Int = 0

    fun startListening(syncDelayInSec: Long, isPeriodic: Boolean = true,
                       shouldStoreStats: Boolean = false, listener: CpuStatsListener? = null) {
        // Cancels any earlier job and empties the history before the new job starts storing.
        clearStats()
        listeningJob = runAsync(syncDelayInSec, isPeriodic) {
            latestCpuInfo = computeCpuInfo()

            if(shouldStoreStats && latestCpuInfo != null) {
                statsHistory.put(nextStatIndex, Pair(latestCpuInfo!!, System.currentTimeMillis()))
                nextStatIndex++
            }

            if(listener != null && latestCpuInfo != null) {
                withContext(Dispatchers.Main + exceptionHandler) {
                    listener.onNewCpuStats(latestCpuInfo!!)
                }
            }
        }
    }

    fun stopListening(listener: CpuStatStopListener? = null) {
        listeningJob?.cancel()
        // The listener receives the aggregator's own array, not a copy, so a later startListening
        // or clearStats empties it.
        listener?.onListenerStopped(statsHistory)
    }

    fun fetchInfo(listener: CpuStatsListener) {
        runAsync(0, false) {
            val cpuInfo = computeCpuInfo()
            if(cpuInfo != null) {
                withContext(Dispatchers.Main + exceptionHandler) {
                    listener.onNewCpuStats(cpuInfo)
                }
            }
        }
    }

    fun getLatestCpuStats(): CpuInfo? {
        // Samples on the caller's thread, which reads /proc, and moves the baseline like the
        // periodic job.
        latestCpuInfo = computeCpuInfo()
        return latestCpuInfo
    }

    fun getCurrentCpuInfo(): CpuInfo? = latestCpuInfo

    private fun computeCpuInfo(): CpuInfo? {
        val totalNumberOfCores = cpuUtils.getTotalNumberOfCores()
        val clockSpeedInHz = cpuUtils.getClockSpeedInHz()
        val availableNumberOfCores = cpuUtils.getAvailableNumberOfCores()

        val cpuRuntimeInfo = cpuUtils.getCpuRuntimeInfo() ?: return null

        // Start ticks over the tick rate give the start in seconds since boot, and uptime minus
        // that is the process run time. For example, uptime 1000 s and a start of 50000 ticks at
        // 100 Hz give 500 s.
        val processTimeInSec = cpuUtils.getUptimeInSec() - (cpuRuntimeInfo.startTime / clockSpeedInHz)

        previousIntermediateInfo = currentIntermediateInfo

        currentIntermediateInfo = CpuIntermediateInfo(processTimeInSec, cpuRuntimeInfo.cpuTimeInSec)

        previousIntermediateInfo?.let { previousInfo ->
            val cpuTimeDelta = currentIntermediateInfo!!.cpuTimeInSec - previousInfo.cpuTimeInSec
            val processTimeDelta = currentIntermediateInfo!!.processTimeInSec - previousInfo.processTimeInSec

            // Both values are whole seconds, so two samples within one second give a zero delta.
            // The let block then yields Unit, and the function returns null instead of taking the
            // first-sample branch.
            if(processTimeDelta > 0) {
                // For example, 2 s of CPU over 4 s of run time gives 50%, which is stored as 6.25
                // on 8 cores.
                val avgCpuUsage = (cpuTimeDelta.toFloat() / processTimeDelta) * 100
                if(isFiniteNumber(avgCpuUsage))
                    return CpuInfo(totalNumberOfCores, clockSpeedInHz, availableNumberOfCores, avgCpuUsage / max(totalNumberOfCores, 1))
            }
        } ?: run {
            // Only the first sample of an instance, with no baseline yet, reports 0%.
            return CpuInfo(totalNumberOfCores, clockSpeedInHz, availableNumberOfCores, 0f)
        }
        return null
    }

    fun clearStats() {
        // Intermediate samples are kept, so the next computation after a clear still measures
        // against the last sample taken before it.
        listeningJob?.cancel()
        nextStatIndex = 0
        statsHistory.clear()
        latestCpuInfo = null
    }


    // True when the computed usage is a finite number
    private fun isFiniteNumber(num : Float) : Boolean = !num.isInfinite() && !num.isNaN()

}
