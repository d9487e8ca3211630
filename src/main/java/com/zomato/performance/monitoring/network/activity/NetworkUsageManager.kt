package com.zomato.performance.monitoring.network.activity

import android.net.TrafficStats
import android.os.Process

/**
 * An object that manages stats of network usage
 *
 * Provides function to get network usage stats. Stats generated would be based off the last time
 * the stats were requested.
 *
 * Note: It is recommended that this class is independent of the thread working in the background.
 * (ex. use Dispatchers.Default in Coroutines and start a separate thread in JVM).
 * Shared Variables of this class must be kept inside Class level (not inside coroutine block in case of coroutines)
 *
 */
internal class NetworkUsageManager {

    /**
     * Running totals. Byte and time fields grow only through getUsageNow. The media and cache
     * fields are changed directly by callers.
     */
    var usageUptillNow : Usage  = Usage()

    private var lastTxBytes = 0L
    private var lastRxBytes = 0L
    private var lastSampleTime = 0L


    /**
     * A null uid falls back to the calling process's uid. This only sets the baseline and leaves
     * the totals unchanged.
     */
    fun initialize(appUid : Int?=null) {
        val uid = appUid ?: Process.myUid()
        lastTxBytes = TrafficStats.getUidTxBytes(uid)
        lastRxBytes = TrafficStats.getUidRxBytes(uid)
        lastSampleTime = System.currentTimeMillis()
    }

    fun getUsageNow(appUid : Int?=null) : Usage {
        val uid = appUid ?: Process.myUid()

        // The delta is taken since the last initialize or getUsageNow. If that never happened, the
        // baseline is 0 and the delta is the uid's whole traffic counter.
        val nowRxBytes = TrafficStats.getUidRxBytes(uid)
        val nowTxBytes = TrafficStats.getUidTxBytes(uid)
        val nowSampleTime = System.currentTimeMillis()
        val usageNow = Usage(
            nowRxBytes - lastRxBytes,
            nowTxBytes - lastTxBytes,
            nowSampleTime - lastSampleTime
        )
        // Moving the baseline forward makes the next call count only new traffic, so no bytes are
        // counted twice.
        lastRxBytes = nowRxBytes
        lastTxBytes = nowTxBytes
        lastSampleTime = nowSampleTime

        usageUptillNow.also {
            it.downloads += usageNow.downloads
            it.uploads += usageNow.uploads
            it.timeTaken += usageNow.timeTaken
        }


        return usageNow
    }

}
