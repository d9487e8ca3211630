/*
 * Reads the core counts and the kernel tick rate once, at construction. On each call it parses
 * this process's /proc stat line into CPU seconds and start ticks for CpuStatsAggregator.
 */
package com.zomato.performance.monitoring.cpu

import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import androidx.annotation.WorkerThread
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

class CpuUtils {

    private val totalNumberOfCores: Long = Os.sysconf(OsConstants._SC_NPROCESSORS_CONF)

    /**
     * _SC_CLK_TCK is clock ticks per second, the divisor for /proc tick counts, not a processor
     * frequency.
     */
    private val clockSpeedInHz: Long = Os.sysconf(OsConstants._SC_CLK_TCK)

    fun getTotalNumberOfCores(): Long = totalNumberOfCores

    fun getClockSpeedInHz(): Long = clockSpeedInHz

    fun getAvailableNumberOfCores() = Runtime.getRuntime().availableProcessors()

    fun getUptimeInSec(): Long = SystemClock.elapsedRealtime() / 1000

    @WorkerThread
    fun getCpuRuntimeInfo(): CpuRuntimeInfo? {
        val pid = Process.myPid()
        val statFilePath = "/proc/$pid/stat"

        val line = try {
            BufferedReader(FileReader(statFilePath)).use { reader -> reader.readLine() }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } ?: return null

        val tokens = line.split(" ")
        // At least 22 tokens are needed so that index 21, the start time, exists; shorter lines
        // yield null.
        if (tokens.size < 22) return null

        // Fields 14-17 of /proc/<pid>/stat are clock-tick times, field 22 is the process start time
        val userTime = tokens[13].toLong()
        val stTime = tokens[14].toLong()
        val childUserTime = tokens[15].toLong()
        val childStTime = tokens[16].toLong()

        val startTime = tokens[21].toLong()

        // Integer division drops fractions, so 250 ticks at 100 Hz gives 2 s.
        val cpuTimeInSec = (userTime + stTime + childUserTime + childStTime) / getClockSpeedInHz()

        return CpuRuntimeInfo(cpuTimeInSec, startTime)
    }
}
