/*
 * Wires the library into an Application as an app would. onCreate registers frame-metrics and page
 * network-usage lifecycle callbacks, initialises DeviceStats and BatteryMonitor with communicators
 * that print, and starts exit tracking. perceivedFps, networkUsageMetrics and networkCommunicator
 * are public so Example can read FPS reports, record media usage and build feature trackers
 * against these same objects.
 */
package com.zomato.performance.example

import android.app.Activity
import android.app.Application
import android.content.Context
import com.zomato.performance.deviceinfo.DeviceStats
import com.zomato.performance.deviceinfo.DeviceStatsCommunicator
import com.zomato.performance.monitoring.anr.AppExitInfoLogging
import com.zomato.performance.monitoring.battery.BatteryMonitor
import com.zomato.performance.monitoring.battery.BatteryMonitorCommunicator
import com.zomato.performance.monitoring.fps.ActivityFrameMetrics
import com.zomato.performance.monitoring.fps.RecordFrameMetrics
import com.zomato.performance.monitoring.models.PageName
import com.zomato.performance.monitoring.network.activity.ActivityNetworkUsageMetrics
import com.zomato.performance.monitoring.network.common.NetworkUsageCommunicator
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** What an app writes to use the library. */
class ExampleApp : Application() {

    /**
     * Every perceived FPS value the frame-metrics communicator reports, in arrival order.
     */
    val perceivedFps = mutableListOf<Float>()
    /**
     * Registered as lifecycle callbacks in onCreate; Example records media and cache usage on this
     * same instance.
     */
    val networkUsageMetrics = ActivityNetworkUsageMetrics(clientId = "example", appVersion = "1.0",
        communicator = object : ActivityNetworkUsageMetrics.NetworkUsageMetricsCommunicator {})
    val networkCommunicator = object : NetworkUsageCommunicator {
        // SupervisorJob keeps one failing coroutine from cancelling the others in this scope; the
        // work runs on the IO dispatcher.
        override val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        override fun logException(e: Throwable) = println("network usage error: $e")
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(ActivityFrameMetrics(clientId = "example", appVersion = "1.0",
            isDebug = true, communicator = object : ActivityFrameMetrics.FrameMetricCommunicator {
                override fun reportPerceivedFPS(fps: Float) {
                    perceivedFps += fps
                    println("perceived FPS: $fps")
                }
            }))
        registerActivityLifecycleCallbacks(networkUsageMetrics)
        // Must run before any DeviceStats call that logs errors or needs the application context.
        DeviceStats.initialiseDeviceStats(object : DeviceStatsCommunicator {
            override fun logError(tag: String, logMessage: String?, exception: Exception?) =
                println("$tag error: ${logMessage ?: ""}$exception")
            override fun logAndPrintException(exception: Throwable) = exception.printStackTrace()
            override fun getApplicationContext(): Context = this@ExampleApp
        })
        BatteryMonitor.initialize(this, object : BatteryMonitorCommunicator {})
        trackExits()
    }

    /**
     * Public so Example can call it again to act as a later process start. The "perf" preferences
     * file is where Example reads PREV_DETECT_TIME_KEY.
     */
    fun trackExits() = AppExitInfoLogging.trackAppExitInfo(WeakReference(this),
        WeakReference(getSharedPreferences("perf", MODE_PRIVATE)),
        object : AppExitInfoLogging.AppExitInfoCommunicator {
            override fun logException(e: Throwable) = println("exit info error: $e")
        })
}

/**
 * PageName gives the page's network usage reports their name, and reportJank = true turns on frame
 * tracking for this activity.
 */
@PageName("ExamplePage")
@RecordFrameMetrics(reportJank = true)
class ExampleActivity : Activity()
