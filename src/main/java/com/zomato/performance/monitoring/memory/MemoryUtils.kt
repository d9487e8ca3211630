package com.zomato.performance.monitoring.memory

import android.os.Debug
import android.os.Process
import androidx.annotation.WorkerThread
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

class MemoryUtils {

    /**
     * Maximum memory the application can use. Heap size can grow upto this and not more.
     * If this limit exceeds then OutOfMemoryError is thrown.
     *
     * @return Largest heap size allowed
     */
    fun getMaximumMemoryInMB(): Long = Runtime.getRuntime().maxMemory() / (1024 * 1024)

    /**
     * Current size of heap in MB.
     * always remains <= maxMemory
     *
     * @return Current heap size in MB
     */
    fun getTotalMemoryInMB(): Long = Runtime.getRuntime().totalMemory() / (1024 * 1024)

    /**
     * Total free memory in the heap.
     *
     * @return Free heap size in MB
     */
    fun getFreeMemoryInMB(): Long = Runtime.getRuntime().freeMemory() / (1024 * 1024)

    /**
     * This is the total amount of storage for a whole process that is within memory
     * that is dedicated to property and variable allocations in native code
     *
     * @return Allocated native heap in MB
     */
    fun getNativeAllocatedHeapInMB(): Long = Debug.getNativeHeapAllocatedSize() / (1024 * 1024)

    /**
     * This is the total amount of memory per application for the entire process.
     *
     * @return Native heap size in MB
     */
    fun getNativeHeapSizeInMB(): Long = Debug.getNativeHeapSize() / (1024 * 1024)

    /**
     * This is the total memory that is available for use by the dynamic native heap
     * allocator within the confines of the total amount of memory available for that process.
     *
     * @return Free native heap in MB
     */
    fun getNativeHeapFreeInMB(): Long = Debug.getNativeHeapFreeSize() / (1024 * 1024)

    /**
     * PSS - proportional set size
     * USS - unique set size
     *
     * PSS : represents the proportional amount of memory shared among different process.
     * For example if one page is being shared among 3 processes then each will take 1/3 of that memory page.
     * So type of memory can be said as shared memory taken proportionally.
     *
     * USS : represents the unique memory taken up by a process.
     * this is the sum of all pages private to a process
     * (pages that are not shared by any other processes ie 100% process specific pages are covered here)
     *
     * @return PSS and USS in MB - In pair
     */
    @get:WorkerThread
    val pssAndUssInMB: Pair<Long, Long>
        get() {
            val memoryInfo = Debug.MemoryInfo()
            Debug.getMemoryInfo(memoryInfo)
            // Debug.MemoryInfo reports in kB, so dividing by 1024 gives MB. USS is private clean
            // plus private dirty pages, for example 30720 + 71680 kB = 100 MB.
            val ussInMB = (memoryInfo.totalPrivateClean + memoryInfo.totalPrivateDirty).toLong() / 1024
            val pssInMB = (memoryInfo.totalPss).toLong() / 1024
            return Pair(pssInMB, ussInMB)
        }


    /**
     * RSS - represents the physical memory taken by a separate process.
     * This is the sum of shared memory and unique memory.
     *
     * This value is calculated by getting RSS value from /proc/[pid]/statm
     * then converting pages to MB
     *
     * @return RSS of process in MB
     */
    @get:WorkerThread
    val rssInMB: Long
        get() {
            val pid = Process.myPid()
            val path = "/proc/$pid/statm"
            var line: String? = null
            try {
                // The first line of statm holds every field, so one read is enough.
                BufferedReader(FileReader(path)).use { br -> line = br.readLine() }

            } catch (e: IOException) {
                // On a read failure line stays null and RSS falls back to 0.
                e.printStackTrace()
            }

            // statm fields are page counts separated by single spaces; the second field is
            // resident pages.
            val lineParts = line?.split(" ")
            var rss: Long = 0
            if (lineParts != null && lineParts.size >= 2) {
                // This assumes 4 kB pages: pages * 4 gives kB, and / 1024 gives MB. For example
                // 51200 pages * 4 = 204800 kB, which is 200 MB. A field that isn't a number makes
                // toInt throw.
                rss = lineParts[1].toInt() * 4L / 1024
            }
            return rss
        }
}
