/*
 * Checks that MethodTraceHelper.trace and use both stop method tracing after the block, whether it
 * returns a value or throws.
 */
package com.zomato.performance.utils

import android.os.Debug
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MethodTraceHelperTest {

    /**
     * Starting a trace throws while another is running, so this fails the test if tracing was left
     * on.
     */
    private fun assertTracingStopped() {
        Debug.startMethodTracing("probe")
        Debug.stopMethodTracing()
    }

    @Test
    fun tracesAroundTheBlockAndReturnsItsValue() {
        val value = MethodTraceHelper.trace("trace") {
            assertThrows(RuntimeException::class.java) { Debug.startMethodTracing("nested") }
            42
        }
        assertEquals(42, value)
        assertTracingStopped()

        assertThrows(ArithmeticException::class.java) { MethodTraceHelper("trace").use { 1 / 0 } }
        assertTracingStopped()
    }
}
