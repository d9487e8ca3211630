/*
 * Wraps Android method tracing as an AutoCloseable: construction starts a trace under the given
 * name, and close stops it, so use ends tracing even if the block throws.
 */
package com.zomato.performance.utils

import android.os.Debug

class MethodTraceHelper(traceName: String) : AutoCloseable {

    init {
        Debug.startMethodTracing(traceName)
    }

    override fun close() {
        Debug.stopMethodTracing()
    }

    companion object {
        /**
         * Runs the block while method tracing is active
         */
        inline fun <T> trace(name: String, block: () -> T): T {
            MethodTraceHelper(name).use {
                return block()
            }
        }
    }
}
