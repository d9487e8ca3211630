/*
 * Measures the network traffic and elapsed time used by a feature between a start call and a stop
 * call, then sends the difference as an analytics event. startTracking takes a baseline snapshot
 * on the communicator's app scope and stores it in a concurrent map keyed by the tag's value.
 * stopTracking removes that baseline, computes usage from it in a coroutine, and logs the result
 * with any extra properties. Both coroutines send failures to the communicator's exception logger.
 * One shared instance serves the whole process.
 */
package com.zomato.performance.monitoring.network.feature

import com.zomato.performance.monitoring.network.common.NetworkMetric
import com.zomato.performance.monitoring.network.common.NetworkUsageCommunicator
import com.zomato.performance.monitoring.network.common.calculateUsage
import com.zomato.performance.monitoring.network.common.getCurrentNetworkMetric
import com.zomato.performance.monitoring.network.common.sendEventToJumbo

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class FeatureNetworkUsageTracker private constructor(
    private val communicator: NetworkUsageCommunicator
) {

    /**
     * Keyed by tag value, so tags with equal values share one entry, and a second start overwrites
     * the earlier baseline.
     */
    private val activeMetrics = ConcurrentHashMap<String, NetworkMetric>()

    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            communicator.logException(exception)
        }
    }

    fun startTracking(featureTag: FeatureNetworkUsageTag) {
        communicator.appScope.launch(exceptionHandler) {
            activeMetrics[featureTag.value] = getCurrentNetworkMetric()
        }
    }

    fun stopTracking(featureTag: FeatureNetworkUsageTag, properties: HashMap<String, String>? = null) {
        // The baseline is stored asynchronously, so a stop that runs before that coroutine has
        // finished finds no entry and logs nothing.
        if(activeMetrics.containsKey(featureTag.value)) {
            val initialValue = activeMetrics[featureTag.value]!!
            // Removing the entry before the launch lets the same tag start again at once, while
            // the coroutine keeps its captured baseline.
            activeMetrics.remove(featureTag.value)
            communicator.appScope.launch(exceptionHandler) {
                logUsage(
                    tag = featureTag,
                    properties = properties,
                    metric = calculateUsage(initialValue)
                )
            }
        }
    }

    fun isTrackingInProgress(featureTag: FeatureNetworkUsageTag): Boolean = activeMetrics.containsKey(featureTag.value)

    private fun logUsage(tag: FeatureNetworkUsageTag, properties: HashMap<String, String>?, metric: NetworkMetric) {
        val schemaMap = mutableMapOf(
            "feature" to tag.value,
            "uploads" to metric.uploads.toString(),
            "downloads" to metric.downloads.toString(),
            "time_taken" to metric.time.toString()
        )
        // Properties are added after the fixed keys, so a property named "feature", "uploads",
        // "downloads" or "time_taken" replaces the measured value.
        if(properties != null) {
            schemaMap.putAll(properties)
        }
        sendEventToJumbo(schemaMap)
    }

    companion object {
        @Volatile
        private var instance: FeatureNetworkUsageTracker? = null

        /**
         * Uses double-checked locking on a volatile field; once the instance exists, any later
         * communicator argument is ignored.
         */
        fun getInstance(communicator: NetworkUsageCommunicator) = instance ?: synchronized(this) {
            instance ?: FeatureNetworkUsageTracker(
                communicator = communicator
            ).also { instance = it }
        }
    }

}
