/*
 * Carries consumed CPU seconds and the process start time in clock ticks.
 */
package com.zomato.performance.monitoring.cpu

import java.io.Serializable

data class CpuRuntimeInfo(val cpuTimeInSec: Long, val startTime: Long): Serializable
