/*
 * Pairs process run time with consumed CPU time, both in whole seconds.
 */
package com.zomato.performance.monitoring.cpu

data class CpuIntermediateInfo(val processTimeInSec: Long, val cpuTimeInSec: Long)
