/*
 * Holds a shared coroutine exception handler that reports failures through Jumbo, and a launcher
 * that runs work on the Default dispatcher in the process lifecycle scope, either once or in a
 * loop.
 */
package com.zomato.performance.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.library.zomato.jumbo2.Jumbo

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Default exception Handler to be used
 */
val exceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Joins message and cause as text, e.g. "timeout | null" when there is no cause; the
        // original stack trace is not passed on.
        Jumbo.logAndPrintException(PerformanceException("${exception.message} | ${exception.cause}"))
    }
}

/**
 * Helper function to execute async operations to avoid code duplications
 */
fun runAsync(interval: Long, repeat: Boolean, block: suspend () -> Unit): Job =
    ProcessLifecycleOwner.get().run {
        // The returned Job is the caller's handle for cancelling a repeating run.
        lifecycleScope.launch(Dispatchers.Default + exceptionHandler) {
            when (repeat) {
                false -> block()
                else -> generateSequence { }.forEach {
                    // The block runs only while the process is at least RESUMED; interval is in
                    // seconds, so 5 means a 5000 ms delay.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        block()
                    }
                    delay(interval * 1000)
                }
            }
        }
    }
