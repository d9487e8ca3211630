/*
 * Checks exit reporting against the baseline kept in the "perf" preferences under
 * PREV_DETECT_TIME_KEY. With a stored baseline, every exit strictly newer than it is logged as a
 * Jumbo event, newest first, and the baseline moves to the newest exit. Without one, the baseline
 * is only stored and nothing is reported.
 */
package com.zomato.performance.monitoring.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.SharedPreferences
import com.zomato.performance.idleUntil
import com.zomato.performance.jumbo
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AppExitInfoLoggingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences = app.getSharedPreferences("perf", 0)
    private val key = "PREV_DETECT_TIME_KEY"

    /**
     * Adds a recorded process exit with this timestamp and reason to the shadow ActivityManager.
     */
    private fun exit(timestamp: Long, reason: Int) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setTimestamp(timestamp).setReason(reason).build())

    @Test
    fun reportsEachExitAfterTheStoredBaselineAndMovesIt() {
        prefs.edit().putLong(key, 1000).commit()
        exit(500, ApplicationExitInfo.REASON_LOW_MEMORY)
        // The exit at 500 is older than the baseline of 1000 and the one at 1000 equals it, so
        // neither is reported.
        exit(1000, ApplicationExitInfo.REASON_CRASH_NATIVE)
        exit(2000, ApplicationExitInfo.REASON_CRASH)
        exit(3000, ApplicationExitInfo.REASON_ANR)
        AppExitInfoLogging.trackAppExitInfo(WeakReference(app), WeakReference(prefs))
        idleUntil { prefs.getLong(key, 0) != 1000L }
        assertEquals(3000L, prefs.getLong(key, 0))
        // Only the exits at 3000 and 2000 are reported, newest first, under their reason labels.
        assertEquals(listOf("ANR", "APP CRASH(EXCEPTION)"),
            jumbo().map { it.substringAfter("reason=").substringBefore("}") })
        assertTrue(jumbo().all { "ANR_APP_EXIT_INFO_REPORTING" in it })
    }

    @Test
    fun firstRunOnlyStoresABaseline() {
        val start = System.currentTimeMillis()
        // This exit predates the first run, but with no stored baseline it is not reported.
        exit(start - 1000, ApplicationExitInfo.REASON_ANR)
        AppExitInfoLogging.trackAppExitInfo(WeakReference(app), WeakReference(prefs))
        idleUntil { prefs.contains(key) }
        // The stored baseline is the current time or later, not the exit's timestamp.
        assertTrue(prefs.getLong(key, 0) >= start)
        assertEquals(emptyList<String>(), jumbo())
    }
}
