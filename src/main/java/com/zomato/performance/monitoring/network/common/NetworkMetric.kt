/*
 * Upload and download megabytes plus a millisecond time, either a snapshot or a delta.
 */
package com.zomato.performance.monitoring.network.common

data class NetworkMetric(
    val uploads: Double,
    val downloads: Double,
    val time: Long,
)
