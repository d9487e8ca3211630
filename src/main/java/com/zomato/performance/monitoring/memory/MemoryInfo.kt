/*
 * Holds one snapshot of app, native-heap, process and device memory figures in megabytes,
 * serializable as a single value.
 */
package com.zomato.performance.monitoring.memory

import java.io.Serializable

data class MemoryInfo(
    val totalMemoryInMB: Long,
    val freeMemoryInMB: Long,
    val maxMemoryInMB: Long,
    val nativeAllocatedHeapInMB: Long,
    val nativeHeapSizeInMB: Long,
    val nativeHeapFreeInMB: Long,
    val pssInMB: Long,
    val ussInMB: Long,
    val rssInMB: Long,
    val deviceRamInMB: Long
): Serializable
