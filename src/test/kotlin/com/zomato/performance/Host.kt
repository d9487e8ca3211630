/*
 * Sets up the fake device the tests share and lets them pass time. device() sets cores, clock
 * ticks, pid and total RAM, and startProcess() runs the startup provider. idle() and idleUntil()
 * advance the main looper and also give background threads real time. burnCpu() creates measurable
 * CPU use, jumbo() reads the analytics log lines, and the two activities carry the annotations the
 * monitors read.
 */
package com.zomato.performance

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Looper
import android.system.OsConstants
import androidx.startup.InitializationProvider
import com.zomato.performance.monitoring.fps.RecordFrameMetrics
import com.zomato.performance.monitoring.models.PageName
import java.lang.management.ManagementFactory
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowOs
import org.robolectric.shadows.ShadowProcess

/* The host's part of the tests: what a device answers, and time passing on its main looper. */

const val CORES = 4L
/**
 * 4 GiB, 4,294,967,296 bytes, which the library reports as 4096 MB.
 */
const val RAM = 4L shl 30

fun device(): Application = RuntimeEnvironment.getApplication().also { app ->
    ShadowOs.setSysconfValue(OsConstants._SC_NPROCESSORS_CONF, CORES)
    ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100)
    ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
    shadowOf(app.getSystemService(ActivityManager::class.java))
        .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = RAM })
}

/** What the process start does on a device: lifecycle-process's provider starts ProcessLifecycleOwner. */
fun startProcess(app: Application) {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
}

fun idle(millis: Long = 200) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    // Virtual looper time alone does not run work on other threads, so half the span is also slept
    // for real: 200 ms on the looper, 100 ms of real time.
    Thread.sleep(millis / 2)
}

fun idleUntil(done: () -> Boolean) {
    // Gives up after 20 s of wall-clock time; check then throws IllegalStateException("timed
    // out").
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
    }
}

/** Uses a little over a second of this process's CPU time. */
fun burnCpu() {
    val threads = ManagementFactory.getThreadMXBean()
    // 1_100_000_000 ns is 1.1 s of this thread's CPU time, measured by the JVM thread bean rather
    // than by the wall clock.
    val busyUntil = threads.currentThreadCpuTime + 1_100_000_000
    while (threads.currentThreadCpuTime < busyUntil) Math.random()
}

/**
 * Messages logged under the "Jumbo" tag, oldest first.
 */
fun jumbo(): List<String> = ShadowLog.getLogsForTag("Jumbo").map { it.msg }

@PageName("Home")
@RecordFrameMetrics(reportJank = true)
class HomeActivity : Activity()

/**
 * Has no PageName and has reportJank = false.
 */
@RecordFrameMetrics(reportJank = false)
class PlainActivity : Activity()
