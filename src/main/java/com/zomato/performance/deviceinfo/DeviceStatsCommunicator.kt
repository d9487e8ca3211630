/*
 * Host-supplied hooks DeviceStats uses for error logging and the application Context.
 */
package com.zomato.performance.deviceinfo

import android.content.Context

interface DeviceStatsCommunicator {
    fun logError(tag : String, logMessage : String? = null, exception : Exception? = null)
    fun logAndPrintException(exception: Throwable)
    fun getApplicationContext() : Context
}
