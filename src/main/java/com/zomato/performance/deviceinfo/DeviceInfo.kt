/*
 * Serializable holder of one device's CPU and memory snapshots and total RAM in bytes; 0 means
 * unknown.
 */
package com.zomato.performance.deviceinfo

import com.zomato.performance.monitoring.cpu.CpuInfo
import com.zomato.performance.monitoring.memory.MemoryInfo
import java.io.Serializable

data class DeviceInfo(
    var deviceCpuInfo : CpuInfo? = null,
    var deviceMemoryInfo : MemoryInfo? = null,
    var deviceRam : Long = 0L // Bytes
): Serializable
