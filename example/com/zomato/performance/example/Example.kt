/*
 * Runs the library end to end on Robolectric as a single test that prints each result instead of
 * asserting it. run() first sets what a device answers: 8 cores, 4 GiB of RAM, a charging battery,
 * power save mode and per-uid traffic counters. It then starts the startup provider and works
 * through device stats, the two collectors, the aggregators, battery, frame metrics, page and
 * feature network usage, method tracing and exit reporting, in that order. Later steps depend on
 * earlier ones, because the activity built after the host setup is the one the collectors, frame
 * metrics and page network usage observe. printJumbo shows only the Jumbo log lines added since
 * its previous call.
 */
package com.zomato.performance.example

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import android.system.OsConstants
import android.util.SparseArray
import android.view.FrameMetrics
import androidx.startup.InitializationProvider
import com.zomato.performance.ShadowUidTrafficStats
import com.zomato.performance.burnCpu
import com.zomato.performance.idle
import com.zomato.performance.idleUntil
import com.zomato.performance.jumbo
import com.zomato.performance.deviceinfo.DeviceCpuStatsListener
import com.zomato.performance.deviceinfo.DeviceInfo
import com.zomato.performance.deviceinfo.DeviceMemoryStatsListener
import com.zomato.performance.deviceinfo.DeviceStats
import com.zomato.performance.deviceinfo.LAST_FETCHED_INFO
import com.zomato.performance.deviceinfo.LATEST_INFO
import com.zomato.performance.deviceinfo.convertBytesToGB
import com.zomato.performance.deviceinfo.shouldDisableNonMediaAssets
import com.zomato.performance.monitoring.battery.BatteryMonitor
import com.zomato.performance.monitoring.cpu.CpuInfo
import com.zomato.performance.monitoring.cpu.CpuStatsAggregator
import com.zomato.performance.monitoring.memory.MemoryInfo
import com.zomato.performance.monitoring.memory.MemoryStatsAggregator
import com.zomato.performance.monitoring.models.MediaType
import com.zomato.performance.monitoring.network.common.NetworkUsageReporter
import com.zomato.performance.monitoring.network.feature.FeatureNetworkUsageTag
import com.zomato.performance.monitoring.network.feature.FeatureNetworkUsageTracker
import com.zomato.performance.utils.MethodTraceHelper
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowOs
import org.robolectric.shadows.ShadowProcess

/**
 * The library as an app uses it, on Robolectric as the Android host: run with
 * `mvn -q test -Dtest=Example`. The host's part sets what a device would answer; the rest calls
 * each job's entry point and prints what came back, with the analytics stand-in's Jumbo lines.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class, shadows = [ShadowUidTrafficStats::class])
class Example {
    private val app = RuntimeEnvironment.getApplication() as ExampleApp
    /**
     * Number of Jumbo log lines already printed; printJumbo skips that many, so each section shows
     * only its own reports.
     */
    private var jumboLinesShown = 0

    @Test
    fun run() {
        // The host's part: what a device answers
        ShadowOs.setSysconfValue(OsConstants._SC_NPROCESSORS_CONF, 8)
        // 100 clock ticks per second, the unit the kernel uses for process CPU time.
        ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100)
        // Makes Process.myPid() return this JVM's real pid instead of Robolectric's default.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 4L shl 30 is 4,294,967,296 bytes, which the next lines print as 4096 MB and 4 GB.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30 })
        // The sticky intent stands in for the system's battery broadcast. Level 45 on scale 50 is
        // 90 %, matching the capacity property set below. EXTRA_TEMPERATURE is in tenths of a
        // degree Celsius, so 372 means 37.2 °C.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 372))
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 90)
        shadowOf(app.getSystemService(PowerManager::class.java)).apply {
            setIsPowerSaveMode(true)
            setIgnoringBatteryOptimizations(app.packageName, true)
        }
        ShadowUidTrafficStats.rxBytes = 10L shl 20
        ShadowUidTrafficStats.txBytes = 2L shl 20
        // Runs androidx startup as a process start does, which is what starts
        // ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")

        // By the rule DeviceStatsTest checks, this 4 GiB device is not low end and the 2 GiB
        // device is.
        println("Total RAM: ${DeviceStats.readTotalRam(app)} bytes, ${DeviceStats.fetchDeviceRamInMB()} MB, " +
            "${convertBytesToGB(DeviceStats.readTotalRam(app))} GB; low end: " +
            "${shouldDisableNonMediaAssets(DeviceInfo(deviceRam = DeviceStats.readTotalRam(app)))}, " +
            "2 GB low end: ${shouldDisableNonMediaAssets(DeviceInfo(deviceRam = 2L shl 30))}")
        println("Performance stats before any collector (a mistake the library reports):")
        // No collector has run yet, so memory and CPU info come back null. An error is logged
        // through ExampleApp's communicator for each collector that was not started.
        println("  -> ${DeviceStats.getDevicePerformanceStats(app, LAST_FETCHED_INFO)}")

        // The collectors sample only while an activity is in front, so the activity must be set up
        // before they start.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        idle()

        val memory = mutableListOf<MemoryInfo>()
        val cpu = mutableListOf<CpuInfo>()
        DeviceStats.startMemoryStatCollector(object : DeviceMemoryStatsListener {
            override fun onNewMemoryStatsCollected(memoryInfo: MemoryInfo) {
                memory += memoryInfo
                println("Memory sample: $memoryInfo")
            }
        })
        DeviceStats.startCpuStatCollector(object : DeviceCpuStatsListener {
            override fun onNewCpuStatsCollected(cpuInfo: CpuInfo) {
                cpu += cpuInfo
                println("CPU sample: $cpuInfo")
            }
        })
        // The first CPU sample has zero usage because there is no earlier sample to compare with.
        // Waiting for it first makes the CPU burned next fall between two samples.
        idleUntil { cpu.isNotEmpty() }
        burnCpu() // the app at work between two CPU samples
        // The listeners run off the test thread, so the test polls until both lists have two
        // entries.
        idleUntil { memory.size >= 2 && cpu.size >= 2 }
        println("Performance stats, last fetched: ${DeviceStats.getDevicePerformanceStats(app, LAST_FETCHED_INFO)}")
        idle(1000)
        // LATEST_INFO reads fresh values at call time rather than the last collected sample.
        println("Performance stats, latest: ${DeviceStats.getDevicePerformanceStats(app, LATEST_INFO)}")
        DeviceStats.stopStatsCollectors()
        // After the stop, the cached stats report PSS, USS, RSS and available cores as 0, and an
        // error is logged for each stopped collector.
        println("Performance stats after stop, cached: ${DeviceStats.getDevicePerformanceStats(app, LAST_FETCHED_INFO)}")

        val cpuAggregator = CpuStatsAggregator()
        val memoryAggregator = MemoryStatsAggregator()
        var samples = 0
        // One counter is shared by both listeners, so the wait for 5 below counts CPU and memory
        // samples together.
        cpuAggregator.startListening(1, shouldStoreStats = true, listener = object : CpuStatsAggregator.CpuStatsListener {
            override fun onNewCpuStats(cpuInfo: CpuInfo) { samples++ }
        })
        memoryAggregator.startListening(1, shouldStoreStats = true, listener = object : MemoryStatsAggregator.MemoryStatsListener {
            override fun onNewMemoryStats(memoryInfo: MemoryInfo) { samples++ }
        })
        idleUntil { samples >= 5 }
        var cpuSeries: SparseArray<Pair<CpuInfo, Long>>? = null
        var memorySeries: SparseArray<Pair<MemoryInfo, Long>>? = null
        // Because shouldStoreStats was true, stopping hands back the stored series, keyed 0, 1, 2
        // and so on in sample order.
        cpuAggregator.stopListening(object : CpuStatsAggregator.CpuStatStopListener {
            override fun onListenerStopped(statList: SparseArray<Pair<CpuInfo, Long>>) { cpuSeries = statList }
        })
        memoryAggregator.stopListening(object : MemoryStatsAggregator.MemoryStatStopListener {
            override fun onListenerStopped(statList: SparseArray<Pair<MemoryInfo, Long>>) { memorySeries = statList }
        })
        println("CPU series: $cpuSeries")
        println("Memory series: $memorySeries")
        // AggregatorsTest also lets a second pass before the one-shot fetch.
        idle(1000)
        var oneCpu: CpuInfo? = null
        var oneMemory: MemoryInfo? = null
        cpuAggregator.fetchInfo(object : CpuStatsAggregator.CpuStatsListener {
            override fun onNewCpuStats(cpuInfo: CpuInfo) { oneCpu = cpuInfo }
        })
        memoryAggregator.fetchInfo(object : MemoryStatsAggregator.MemoryStatsListener {
            override fun onNewMemoryStats(memoryInfo: MemoryInfo) { oneMemory = memoryInfo }
        })
        idleUntil { oneCpu != null && oneMemory != null }
        println("One-shot CPU and memory: $oneCpu, $oneMemory")

        // getBatteryDetails is a suspend function, so runBlocking calls it from the test thread.
        println("Battery: ${runBlocking { BatteryMonitor.getBatteryDetails(app) }}, power save: " +
            "${BatteryMonitor.isPowerSaveModeEnabled(app)}, optimisation off: " +
            "${BatteryMonitor.isBatteryOptimizationDisabled(app)}, level: ${BatteryMonitor.getBatteryLevel()}")

        // 30 frames, the 5th one janky: two FPS buckets
        val start = System.nanoTime()
        // Frames are spaced 16,666,666 ns apart, about 60 per second. A 5 ms draw fits the 16.67
        // ms deadline, while frame i == 4 draws for 50 ms, three deadlines long.
        repeat(30) { i ->
            val vsync = start + i * 16_666_666L
            shadowOf(activity.get().window).reportOnFrameMetricsAvailable(FrameMetricsBuilder()
                .setMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP, vsync)
                .setMetric(FrameMetrics.VSYNC_TIMESTAMP, vsync)
                .setMetric(FrameMetrics.DEADLINE, 16_666_666L)
                .setMetric(FrameMetrics.DRAW_DURATION, if (i == 4) 50_000_000L else 5_000_000L)
                .build())
        }
        // perceivedFps is filled by the FrameMetricCommunicator registered in ExampleApp.onCreate.
        println("Perceived FPS per bucket: ${app.perceivedFps}")

        val metrics = app.networkUsageMetrics
        // The media usage and cache calls are attributed to ExamplePage, the name on
        // ExampleActivity's PageName annotation. The same image shows up as both a cache hit and a
        // download, and a second image is a miss.
        metrics.recordMediaUsage(MediaType.IMAGE, "https://example.invalid/a.jpg", 120, "ExamplePage", null)
        metrics.recordMediaUsage(MediaType.VIDEO, "https://example.invalid/b.mp4", 900, "ExamplePage", null)
        metrics.recordCacheUsage(MediaType.IMAGE, "https://example.invalid/a.jpg", true, "ExamplePage", null)
        metrics.recordCacheUsage(MediaType.IMAGE, "https://example.invalid/c.jpg", false, "ExamplePage", null)
        // Adds 3 MiB received and 1 MiB sent on top of the 10 and 2 MiB set at the start, while
        // the page is still in front.
        ShadowUidTrafficStats.rxBytes += 3L shl 20
        ShadowUidTrafficStats.txBytes += 1L shl 20
        activity.pause()
        Thread.sleep(300)
        activity.stop().destroy()
        // The app-level report is the line with pageName=App and a null type. Waiting for it means
        // the page and frame reports are already logged.
        idleUntil { jumbo().any { "snippetInfo=SnippetInfo(type=null, pageName=App" in it } }
        println("Frame, page and app network usage reports:")
        printJumbo()

        // Fetched through getInstance with the app's communicator, whose IO scope runs the
        // tracking work.
        val tracker = FeatureNetworkUsageTracker.getInstance(app.networkCommunicator)
        val search = tag("search")
        val checkout = tag("checkout")
        tracker.startTracking(search)
        tracker.startTracking(checkout)
        // startTracking completes asynchronously, so the traffic below is added only after both
        // tags report that tracking is in progress.
        idleUntil { tracker.isTrackingInProgress(search) && tracker.isTrackingInProgress(checkout) }
        println("Tracking search: ${tracker.isTrackingInProgress(search)}")
        // Both tags are tracked at the same time, so each one sees this 5 MiB received and 512 KiB
        // sent.
        ShadowUidTrafficStats.rxBytes += 5L shl 20
        ShadowUidTrafficStats.txBytes += 1L shl 19
        tracker.stopTracking(search, hashMapOf("screen" to "home"))
        tracker.stopTracking(checkout)
        // Stops a tag that was never started.
        tracker.stopTracking(tag("never started"))
        NetworkUsageReporter.getInstance(app.networkCommunicator)
            .logUsageSinceReboot("example_feature", hashMapOf("source" to "example"))
        // The since-reboot report names example_feature, so it matches this filter along with the
        // feature reports. The test waits until at least three such lines exist.
        idleUntil { jumbo().count { "NETWORK_USAGE_REPORTING" in it && "feature" in it } >= 3 }
        println("Feature and since-reboot usage reports:")
        printJumbo()

        // use closes the helper when the block ends. The next line's trace returns the block's
        // result, 55.
        MethodTraceHelper("example-trace").use { println("Traced block ran") }
        println("Trace returned: ${MethodTraceHelper.trace("example-trace") { (1..10).sum() }}")

        // The process exited twice since the baseline the first start stored; the next start reports them
        val prefs = app.getSharedPreferences("perf", Context.MODE_PRIVATE)
        // Waits for the baseline written by the trackExits call in ExampleApp.onCreate.
        idleUntil { prefs.contains("PREV_DETECT_TIME_KEY") }
        val baseline = prefs.getLong("PREV_DETECT_TIME_KEY", 0)
        // Adds two exits, 1 s and 2 s after that baseline: a crash and an ANR.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setTimestamp(baseline + 1000)
            .setReason(ApplicationExitInfo.REASON_CRASH).setDescription("crash").build())
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setTimestamp(baseline + 2000)
            .setReason(ApplicationExitInfo.REASON_ANR).setDescription("anr").build())
        // Calling trackExits again acts as the next process start, which reports every exit newer
        // than the baseline.
        app.trackExits()
        // The baseline then moves to the newest reported exit, baseline + 2000.
        idleUntil { prefs.getLong("PREV_DETECT_TIME_KEY", 0) == baseline + 2000 }
        println("Exit reports, baseline moved from $baseline to ${prefs.getLong("PREV_DETECT_TIME_KEY", 0)}:")
        printJumbo()
    }

    private fun tag(name: String) = object : FeatureNetworkUsageTag {
        override val value = name
    }

    private fun printJumbo() {
        // Prints only the Jumbo lines after the ones already shown, then records the new total.
        jumbo().drop(jumboLinesShown).forEach { println("  Jumbo: $it") }
        jumboLinesShown = jumbo().size
    }
}
