/*
 * Callback receiving each CpuInfo snapshot forwarded from the CPU collector.
 */
package com.zomato.performance.deviceinfo

import com.zomato.performance.monitoring.cpu.CpuInfo

interface DeviceCpuStatsListener {
    fun onNewCpuStatsCollected(cpuInfo: CpuInfo)
}
