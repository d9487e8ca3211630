/*
 * Formats with the default locale, e.g. 3.14159.toFixed(2) gives "3.14"; failures return an empty
 * string.
 */
package com.zomato.performance.utils

/**
 * Helper function to implement decimal round offs
 */
fun Double.toFixed(decimals: Int, exceptionLogger: PerfExceptionLogger? = null) = try {
    String.format("%.${decimals}f", this)
} catch (e: Throwable) {
    exceptionLogger?.logException(e)
    ""
}
