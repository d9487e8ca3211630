/*
 * Reads this app's per-UID traffic counters from TrafficStats on the IO dispatcher and converts
 * bytes to megabytes rounded to two decimals. The results are built into current snapshots, or
 * into deltas between a start snapshot and now. sendEventToJumbo emits the resulting properties as
 * a network usage debug event.
 */
package com.zomato.performance.monitoring.network.common

import android.net.TrafficStats
import android.os.Process
import com.library.zomato.jumbo2.tables.AppDebugEventsTracking
import com.zomato.performance.monitoring.models.PerfTrackingDebugEventsName
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * DecimalFormat is not thread-safe, so toMB locks on this shared instance.
 */
internal val decimalFormat by lazy(::createDecimalFormat)

private val appUid by lazy(::getAppUid)

internal fun Long.toMB(): Double {
    // 1572864 bytes / 1048576 = 1.5 MB; 1000000 bytes gives 0.9537, which formats to "0.95".
    val mbConversionFactor = (1024 * 1024).toDouble()
    return synchronized(decimalFormat) { decimalFormat.format(this / mbConversionFactor) }.toDouble()
}

/**
 * Subtracts start from current field by field, so time becomes elapsed milliseconds.
 */
internal suspend fun calculateUsage(startNetworkMetric: NetworkMetric): NetworkMetric {
    val currentNetworkMetric = getCurrentNetworkMetric()
    return NetworkMetric(
        uploads = currentNetworkMetric.uploads - startNetworkMetric.uploads,
        downloads = currentNetworkMetric.downloads - startNetworkMetric.downloads,
        time = currentNetworkMetric.time - startNetworkMetric.time
    )
}

internal suspend fun getCurrentNetworkMetric(): NetworkMetric {
    val uploads = getBytesConsumedSinceReboot(NetworkUsageType.Upload)
    val downloads = getBytesConsumedSinceReboot(NetworkUsageType.Download)
    val currentTime = System.currentTimeMillis()
    return NetworkMetric(
        uploads = uploads,
        downloads = downloads,
        time = currentTime
    )
}

/**
 * Upload maps to transmitted bytes and download to received bytes, both counted since boot for
 * this UID.
 */
internal suspend fun getBytesConsumedSinceReboot(networkUsageType: NetworkUsageType): Double {
    return withContext(Dispatchers.IO) {
        try {
            val dataValue = when(networkUsageType) {
                NetworkUsageType.Upload -> TrafficStats.getUidTxBytes(appUid)
                NetworkUsageType.Download -> TrafficStats.getUidRxBytes(appUid)
            }
            // An unsupported reading counts as 0.0 MB.
            if (dataValue != TrafficStats.UNSUPPORTED.toLong()) dataValue.toMB() else 0.0
        } catch (ex: Exception) {
            // Rethrown so coroutine cancellation still propagates; any other failure becomes 0.0.
            if (ex is CancellationException) {
                throw ex
            }
            0.0
        }

    }
}

fun sendEventToJumbo(eventProps: Map<String, String>){
    AppDebugEventsTracking
        .builder
        .setEventName(PerfTrackingDebugEventsName.NETWORK_USAGE_REPORTING)
        .setMetaData(eventProps)
        .sendToJumbo()
}

// Fixed symbols so the formatted value can always be parsed back with toDouble()
private fun createDecimalFormat() = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
@JvmName("readAppUid") private fun getAppUid() = Process.myUid()
