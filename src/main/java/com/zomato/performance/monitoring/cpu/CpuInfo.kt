/*
 * Holds one CPU sample: core counts, tick rate and per-core average usage percent.
 */
package com.zomato.performance.monitoring.cpu

import java.io.Serializable

data class CpuInfo(val totalNumberOfCores: Long, val clockSpeedInHz: Long,
                   val availableNumberOfCores: Int, var relAvgUsagePercent: Float): Serializable
