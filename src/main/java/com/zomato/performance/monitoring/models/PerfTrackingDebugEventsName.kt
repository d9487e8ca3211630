package com.zomato.performance.monitoring.models

/**
 * Event names of the debug events that the library reports.
 */
object PerfTrackingDebugEventsName {
    const val ANR_APP_EXIT_INFO_REPORTING = "ANR_APP_EXIT_INFO_REPORTING"
    const val NETWORK_USAGE_REPORTING = "NETWORK_USAGE_REPORTING"
}
