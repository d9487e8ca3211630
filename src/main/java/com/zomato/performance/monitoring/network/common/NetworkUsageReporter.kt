/*
 * Sends the app's upload and download megabytes since reboot as an analytics event tagged with a
 * feature name. One instance is kept, and each report runs asynchronously in the communicator's
 * scope with failures passed to its logger.
 */
package com.zomato.performance.monitoring.network.common

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class NetworkUsageReporter private constructor(private val communicator: NetworkUsageCommunicator) {

    companion object {
        @Volatile
        private var instance: NetworkUsageReporter? = null

        /**
         * Double-checked locking; once the instance exists, communicators passed in later calls
         * are ignored.
         */
        fun getInstance(communicator: NetworkUsageCommunicator) =
            instance ?: synchronized(this) {
                instance ?: NetworkUsageReporter(communicator).also {
                    instance = it
                }
            }
    }

    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        communicator.logException(exception)
    }

    fun logUsageSinceReboot(featureName: String, properties: HashMap<String, String>? = null) {
        communicator.appScope.launch(exceptionHandler) {
            val currentNetworkMetric = getCurrentNetworkMetric()
            val eventProps = mutableMapOf(
                "feature" to featureName,
                "uploads" to currentNetworkMetric.uploads.toString(),
                "downloads" to currentNetworkMetric.downloads.toString(),
            ).apply {
                // Applied last, so caller keys like "uploads" replace the measured values.
                properties?.let { putAll(it) }
            }
            sendEventToJumbo(eventProps)
        }
    }
}
