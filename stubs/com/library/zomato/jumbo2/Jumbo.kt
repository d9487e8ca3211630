/*
 * Stand-in for the analytics client, which no package registry serves: every event it is given is
 * written, with all its fields, as one line to the Android log under the tag "Jumbo".
 */
package com.library.zomato.jumbo2

import android.util.Log
import com.library.zomato.jumbo2.tables.AppPerfMetric

object Jumbo {
    const val TAG = "Jumbo"

    fun sendToJumbo(metric: AppPerfMetric, postToSumo: Boolean = false) {
        Log.i(TAG, "$metric postToSumo=$postToSumo")
    }

    fun logAndPrintException(exception: Throwable) {
        Log.e(TAG, exception.toString(), exception)
        exception.printStackTrace()
    }
}
