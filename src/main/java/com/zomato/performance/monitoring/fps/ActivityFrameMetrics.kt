/*
 * Tracks frame jank per activity instance through application lifecycle callbacks. On resume, an
 * activity whose class carries RecordFrameMetrics with reportJank true gets a
 * JankStatsAggregator over its window. Pause turns tracking off. Destroy issues a final jank
 * report and drops the aggregator. Aggregator callbacks become AppPerfMetric events sent through
 * Jumbo, and perceived FPS is also passed to the optional communicator.
 */
package com.zomato.performance.monitoring.fps

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.AppPerfMetric

/**
 * Every constructor value is optional. A null clientId or appVersion leaves the app type or
 * version unset on each event, and a null communicator skips FPS forwarding.
 */
class ActivityFrameMetrics(
    private val clientId: String? = null,
    private val appVersion: String? = null,
    private val isDebug: Boolean? = null,
    private val communicator: FrameMetricCommunicator? = null
) : Application.ActivityLifecycleCallbacks {

    /**
     * Receives each bucket's perceived FPS after that bucket's FPS event has been sent.
     */
    interface FrameMetricCommunicator {
        fun reportPerceivedFPS(fps: Float)
    }

    /**
     * Keyed by the activity instance, as each aggregator tracks one window, so two live instances
     * of one class each have an entry. Entries exist only for annotated classes and are removed on
     * destroy.
     */
    private val jankAggregators = HashMap<Activity, JankStatsAggregator>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {

        // Only annotations on the activity class itself are read. With no RecordFrameMetrics
        // annotation the result is null and nothing is tracked.
        val recordFrameMetricAnnotation = activity.javaClass.annotations.filterIsInstance<RecordFrameMetrics>().firstOrNull()
        if(recordFrameMetricAnnotation?.reportJank == true) {
            val pageName = activity.javaClass.simpleName
            // An activity already in the map only has tracking switched back on, so its counters
            // keep accumulating across pause and resume.
            if(jankAggregators.containsKey(activity)) {
                jankAggregators[activity]?.jankStats?.isTrackingEnabled = true
            } else {
                // The listener captures pageName, so every report names the class that created the
                // aggregator.
                val jankReportListener = object : JankStatsAggregator.OnJankReportListener {
                    override fun onJankReport(reason: String, totalFrames: Int, totalJankyFrames: Int, avgJankyFrameDuration: Long) {
                        // The jank summary event carries the debug flag and the cumulative frame
                        // and janky-frame counts. App type and version are added only when
                        // present.
                        Jumbo.sendToJumbo(AppPerfMetric.Builder()
                            .setEventName(EVENT_NAME_JANK)
                            .setPageName(pageName)
                            .setIsDebug(isDebug)
                            .apply {
                               clientId?.let {
                                   this.setAppType(it)
                               }
                                appVersion?.let {
                                    this.setAppVersion(it)
                                }
                            }
                            .setOSVersion(Build.VERSION.SDK_INT.toString())
                            .setDeviceName("${Build.MANUFACTURER} ${Build.MODEL}")
                            .setFrameInfo(
                                AppPerfMetric.FrameInfo(
                                    jankyFrames = totalJankyFrames,
                                    totalFrames = totalFrames
                                )
                            )
                            .build(), postToSumo = true
                        )
                    }

                    override fun reportPerceivedFPS(
                        perceivedFPS: Float,
                        avgFrameDuration: Float,
                        bucketFrameCount: Int,
                        bucketJankFrameCount: Int
                    ) {
                        // The FPS event carries per-bucket counts and the bucket's average frame
                        // duration in milliseconds, truncated by toLong, so 18.89 becomes 18.
                        Jumbo.sendToJumbo(
                            AppPerfMetric.Builder()
                                .setEventName(EVENT_NAME_FPS)
                                .setPageName(pageName)
                                .apply {
                                    clientId?.let {
                                        this.setAppType(it)
                                    }
                                    appVersion?.let {
                                        this.setAppVersion(it)
                                    }
                                }
                                .setDurationTime(avgFrameDuration.toLong())
                                .setOSVersion(Build.VERSION.SDK_INT.toString())
                                .setDeviceName("${Build.MANUFACTURER} ${Build.MODEL}")
                                .setFrameInfo(
                                    AppPerfMetric.FrameInfo(
                                        jankyFrames = bucketJankFrameCount,
                                        totalFrames = bucketFrameCount
                                    )
                                )
                                .build(), postToSumo = true
                        )
                        // Forwarded only after the metric has been handed to Jumbo.
                        communicator?.reportPerceivedFPS(perceivedFPS)
                    }
                }
                val aggregator = JankStatsAggregator(activity.window, jankReportListener)
                jankAggregators[activity] = aggregator
                // Turns tracking on for the new aggregator, matching the other branch.
                aggregator.jankStats.isTrackingEnabled = true
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Pausing only disables tracking. The counters and the map entry stay until the activity
        // is destroyed.
        if(jankAggregators.containsKey(activity)) {
            jankAggregators[activity]?.jankStats?.isTrackingEnabled = false
        }
    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        if(jankAggregators.containsKey(activity)) {
            jankAggregators[activity]?.apply {
                // The report is issued before tracking stops and the entry is removed, so frames
                // counted since the last report are still sent.
                issueJankReport("Activity destroyed")
                jankStats.isTrackingEnabled = false
            }
            jankAggregators.remove(activity)
        }
    }

    companion object {
        /**
         * Event names that tell jank summaries apart from per-bucket FPS reports.
         */
        private const val EVENT_NAME_JANK = "JANK_REPORTING"
        private const val EVENT_NAME_FPS = "FPS_REPORTING"
    }
}
