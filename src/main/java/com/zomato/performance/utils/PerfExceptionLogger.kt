/*
 * Callback for reporting caught errors; the default body ignores them, so implementers override it
 * only when needed.
 */
package com.zomato.performance.utils

interface PerfExceptionLogger {
    fun logException(e: Throwable) {}
}
