/*
 * Message-only exception; the shared coroutine handler wraps failures in it before logging.
 */
package com.zomato.performance.utils

class PerformanceException(msg: String?) : Exception(msg)
