/*
 * Callback receiving each MemoryInfo snapshot forwarded from the memory collector.
 */
package com.zomato.performance.deviceinfo

import com.zomato.performance.monitoring.memory.MemoryInfo

interface DeviceMemoryStatsListener {
    fun onNewMemoryStatsCollected(memoryInfo : MemoryInfo)
}
