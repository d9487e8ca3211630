package com.zomato.performance.monitoring.network.activity

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Process
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.AppDebugEventsTracking
import com.library.zomato.jumbo2.tables.AppPerfMetric
import com.zomato.performance.monitoring.models.MediaType
import com.zomato.performance.monitoring.models.PageName
import com.zomato.performance.monitoring.models.PerfTrackingDebugEventsName
import com.zomato.performance.utils.PerfExceptionLogger
import com.zomato.performance.utils.toFixed
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ActivityNetworkUsageMetrics is an Application.ActivityLifecycleCallbacks that tracks network usage stats
 * powered by [TrafficStats]
 *
 * Register this to your application through [Application.registerActivityLifecycleCallbacks] and stats will
 * be sent to Jumbo.
 *
 * It also provides functions [recordMediaUsage] and [recordCacheUsage] to track image / video media downloads and cache
 * usage (hits & misses).
 *
 * Page name will be picked from Metadata Annotation on each Activity class called [PageName],
 * falling back to the activity's simple class name.
 *
 * @property clientId - client Id of the application
 * @property appVersion - base version code of the application
 * @property communicator - Events like error will be sent to this communicator
 *
 */

class ActivityNetworkUsageMetrics(
        private val clientId: String? = null,
        private val appVersion: String? = null,
        private val communicator: NetworkUsageMetricsCommunicator?=null
    ) : Application.ActivityLifecycleCallbacks {

    /**
     * Adds nothing to PerfExceptionLogger, so any logger can receive the wrapped errors from the
     * coroutines below.
     */
    interface NetworkUsageMetricsCommunicator: PerfExceptionLogger

    /**
     * Count of created and not yet destroyed activities. App-wide sampling starts when it goes
     * from 0 to 1 and is reported when it drops back to 0.
     */
    private var activityCount = 0
    private var networkUsageManager : NetworkUsageManager?=null
    /**
     * Read once so every sample here uses the same uid, whichever thread it runs on.
     */
    private val appUid: Int = Process.myUid()
    companion object {
        const val EVENT_NETWORK_USAGE_REPORTING = "NETWORK_USAGE_REPORTING"

        private fun getPageName(activity: Activity): String {
            // The first PageName annotation on the activity class wins. Without one, the simple
            // class name is used, so two activities sharing a name share one aggregator entry.
            return activity.javaClass.annotations.filterIsInstance<PageName>().firstOrNull()?.name?:activity.javaClass.simpleName
        }

        private fun recordCacheAccess(networkUsageManager: NetworkUsageManager, type: MediaType, fromCache: Boolean) {
            // Media types other than IMAGE and VIDEO have no counter and are ignored.
            val usage = when(type) {
                MediaType.IMAGE-> networkUsageManager.usageUptillNow.imageCacheUsage
                MediaType.VIDEO-> networkUsageManager.usageUptillNow.videoCacheUsage
                else->null
            }?:return
            if(fromCache) {
                usage.hit++
            }
            else {
                usage.miss++
            }
        }
    }

    class NetworkUsageTrackerException(cause : Throwable) : Exception(cause)
    /**
     * Cancellation is normal when coroutines end, so only other failures reach the communicator,
     * wrapped so they can be told apart in logs.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, e ->
        if (e !is CancellationException) {
            communicator?.logException(NetworkUsageTrackerException(e))
        }
    }
    private val coroutineScope = CoroutineScope(Dispatchers.Default + exceptionHandler)

    /**
     * Keyed by page name and only touched from lifecycle callbacks, while the sampling calls on
     * these managers run on Dispatchers.Default.
     */
    private val dataUsageAggregatorMap = HashMap<String, NetworkUsageManager>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if(activityCount == 0) {
            // The manager is kept across 0-count periods, so usageUptillNow keeps adding up after
            // it has been reported.
            if(networkUsageManager == null) {
                networkUsageManager = NetworkUsageManager()
            }
            // Re-initialising resets the baseline, so traffic while no activity existed is not
            // counted.
            coroutineScope.launch(exceptionHandler) {
                networkUsageManager?.initialize(appUid)
            }
        }
        activityCount++
    }


    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        val pageName = getPageName(activity)

        if(dataUsageAggregatorMap.containsKey(pageName)) {
            // Returning to a known page resets its baseline, so traffic while the page was paused
            // is left out of its total.
            dataUsageAggregatorMap[pageName]?.let { coroutineScope.launch(exceptionHandler) { it.initialize(appUid) } }
        }
        else {
            val dataUsageAggregator = NetworkUsageManager()
            // The first baseline is taken synchronously so it is in place before any pause sample.
            dataUsageAggregator.initialize()
            dataUsageAggregatorMap[pageName] = dataUsageAggregator
        }
    }

    override fun onActivityPaused(activity: Activity) {
        val pageName = getPageName(activity)
        if(dataUsageAggregatorMap.containsKey(pageName)) {
            // Adds the traffic since the last resume to this page's totals. It runs
            // asynchronously, so it may finish after the resume that follows.
            dataUsageAggregatorMap[pageName]?.let { coroutineScope.launch(exceptionHandler) { it.getUsageNow(appUid) } }
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        val pageName = getPageName(activity)
        // Only the last destroyed activity triggers the app-wide report. That report covers the
        // time since the most recent baseline and is sent after a final sample.
        activityCount--
        if(activityCount == 0) {
            coroutineScope.launch(exceptionHandler) {
                networkUsageManager?.getUsageNow()
                networkUsageManager?.usageUptillNow?.let {
                    sendUsageToJumbo("App", it)
                }
            }
        }
        if(dataUsageAggregatorMap.containsKey(pageName)) {
            // The page total is read right away, so an earlier pause sample that is still in
            // flight may be left out. The entry is removed so a new instance of the page starts
            // from zero.
            val usage = dataUsageAggregatorMap[pageName]?.usageUptillNow
            dataUsageAggregatorMap.remove(pageName)
            usage?.let { sendUsageToJumbo(pageName, it)  }
        }
    }

    /**
     * Tracks media downloads like media size and type, for the whole app and for the given page
     *
     * @param image - media type, will be either image or video
     * @param pageName - parent page name
     * @param url - url for the media
     * @param sizeInKB - media size
     * @param childPageName - page name of the child page
     *
     */
    fun recordMediaUsage(image: MediaType, url: String, sizeInKB : Long, pageName:String?, childPageName:String?) {
        networkUsageManager?.let {
            val usage = it.usageUptillNow
            if (image == MediaType.IMAGE) {
                usage.imageDownloads += sizeInKB
            } else if (image == MediaType.VIDEO) {
                usage.videoDownloads += sizeInKB
            }
        }
        // Without a page name, only the app-wide total is updated.
        if(pageName==null) {
            return
        }
        // Pages that are not resumed or tracked get nothing recorded.
        dataUsageAggregatorMap[pageName]?.let {
            val usage = it.usageUptillNow
            if (image == MediaType.IMAGE) {
                usage.imageDownloads += sizeInKB
            } else if (image == MediaType.VIDEO) {
                usage.videoDownloads += sizeInKB
            }
        }
    }

    /**
     * Tracks cache usage for media, for the whole app and for the given page
     *
     * @param image - media type, will be either image or video
     * @param pageName - parent page name
     * @param url - url for the media
     * @param fromCache - bool isFromCache, true if from cache, false if from network
     * @param childPageName - page name of the child page
     *
     */
    fun recordCacheUsage(image: MediaType, url: String, fromCache: Boolean, pageName:String?, childPageName:String?) {
        networkUsageManager?.let {
            recordCacheAccess(it, image, fromCache)
        }

        if(pageName==null) {
            return
        }
        dataUsageAggregatorMap[pageName]?.let {
            recordCacheAccess(it, image, fromCache)
        }
    }


    /**
     * Reports go to two tables. Bytes are shown as whole KB by integer division, for example 5000
     * bytes gives 4, and milliseconds as whole seconds. Media sizes are already in KB.
     */
    private fun sendUsageToJumbo(pageName: String, usage: Usage) {
        AppDebugEventsTracking.builder.setEventName(PerfTrackingDebugEventsName.NETWORK_USAGE_REPORTING)
            .setSnippetInfo(AppDebugEventsTracking.SnippetInfo(null, pageName, null))
            .setMetaData(
                mapOf(
                    "downloads" to (usage.downloads / 1024).toString(),
                    "uploads" to (usage.uploads / 1024).toString(),
                    "duration" to (usage.timeTaken / 1000).toString(),
                    "image_downloads" to usage.imageDownloads.toString(),
                    "video_downloads" to usage.videoDownloads.toString(),
                    "image_cache_hit_ratio" to usage.imageCacheUsage.hitRatio.toFixed(2, communicator),
                    "video_cache_hit_ratio" to usage.videoCacheUsage.hitRatio.toFixed(2, communicator)
                )
            ).sendToJumbo()
        val metrics = AppPerfMetric.Builder().setEventName(EVENT_NETWORK_USAGE_REPORTING).setPageName(pageName)
        // Fields with null constructor values are left unset in the metric.
        clientId?.let { metrics.setAppType(it) }
        appVersion?.let { metrics.setAppVersion(it) }
        Jumbo.sendToJumbo(
            metrics.setOSVersion(Build.VERSION.SDK_INT.toString())
                .setDeviceName("${Build.MANUFACTURER} ${Build.MODEL}")
                .setNetworkInfo(
                    AppPerfMetric.NetworkInfo(
                        usage.downloads / 1024,
                        usage.uploads / 1024,
                        usage.imageDownloads,
                        usage.videoDownloads,
                        usage.imageCacheUsage.hitRatio,
                        usage.videoCacheUsage.hitRatio
                    )
                ).build()
        )
    }

}
