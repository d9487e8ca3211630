/*
 * Gives the reporter a coroutine scope to launch in, alongside inherited exception logging.
 */
package com.zomato.performance.monitoring.network.common

import com.zomato.performance.utils.PerfExceptionLogger
import kotlinx.coroutines.CoroutineScope

interface NetworkUsageCommunicator : PerfExceptionLogger{
    val appScope : CoroutineScope
}
