/*
 * Adds no members; it is the PerfExceptionLogger type BatteryMonitor reports errors to.
 */
package com.zomato.performance.monitoring.battery

import com.zomato.performance.utils.PerfExceptionLogger

interface BatteryMonitorCommunicator : PerfExceptionLogger
