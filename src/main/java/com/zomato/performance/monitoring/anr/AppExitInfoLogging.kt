/*
 * Reports this app's recorded process exits to the debug event tracker, one event per exit newer
 * than a time stored in SharedPreferences. trackAppExitInfo launches work on a shared IO scope and
 * returns at once. The work reads the exit history from ActivityManager, keeps entries newer than
 * the stored time, maps each reason code to a label and sends it. It then moves the stored time
 * forward. Any failure inside the coroutine is wrapped and passed to the optional communicator.
 */
package com.zomato.performance.monitoring.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.library.zomato.jumbo2.tables.AppDebugEventsTracking
import com.zomato.performance.monitoring.models.PerfTrackingDebugEventsName
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AppExitInfoLogging {

    /**
     * The default body does nothing, so an implementer only needs to override it to receive
     * errors.
     */
    interface AppExitInfoCommunicator {
        fun logException(e: Throwable) {}
    }

    /**
     * Only the message of the wrapped throwable is kept; its stack trace and type are not carried
     * over.
     */
    class ApplicationExitInfoException(message: String?) : Exception(message)

    /**
     * Every call launches into this one scope on the IO dispatcher, so the binder and preference
     * work stays off the caller's thread.
     */
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * This function helps in tracking Application Exit Info
     * This function first gets the ApplicationExitInfo list with the given packageName.
     * Every exit recorded after the last detection time is reported, along with its reason.
     */
    fun trackAppExitInfo(
        contextWRef: WeakReference<Context>,
        prefsWRef: WeakReference<SharedPreferences>,
        communicator: AppExitInfoCommunicator? = null
    ) {
        /**
         * Any exception the coroutine throws ends up here; with no communicator it is silently
         * dropped.
         */
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            communicator?.logException(ApplicationExitInfoException(throwable.message))
        }

        ioScope.launch(exceptionHandler) {
            // If the preferences or the context have been collected before the coroutine runs,
            // nothing is reported and the stored time stays as it was.
            val prefs = prefsWRef.get() ?: return@launch

            if (contextWRef.get() == null)
                return@launch

            val context = contextWRef.get()

            // should run for api >= 30
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                return@launch
            }

            val prevDetectTimeKey = "PREV_DETECT_TIME_KEY"
            // With no stored value the default is "now", so on the first run no earlier exit
            // passes the filter.
            val prevDetectTime = prefs.getLong(prevDetectTimeKey, System.currentTimeMillis())

            val am: ActivityManager? =
                context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

            // A pid of 0 and a max count of 0 ask for every stored record for this package.
            val appExitInfoList: List<ApplicationExitInfo>? =
                am?.getHistoricalProcessExitReasons(context?.packageName, 0, 0)

            val filteredAppExitInfoList: ArrayList<ApplicationExitInfo> = ArrayList()

            appExitInfoList?.forEach {
                // The strict comparison keeps an already reported exit out: with a stored time of
                // 1000, exits at 1000 and 1500 give only the one at 1500.
                if (it.timestamp > prevDetectTime) {
                    filteredAppExitInfoList.add(it)
                }
            }

            filteredAppExitInfoList.forEach {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

                    // Any code not listed here, as well as REASON_UNKNOWN, is reported as
                    // "UNKNOWN".
                    val exitInfoReason: String = when (it.reason) {
                        ApplicationExitInfo.REASON_ANR -> "ANR"
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> "APP CRASH(NATIVE)"
                        ApplicationExitInfo.REASON_CRASH -> "APP CRASH(EXCEPTION)"
                        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY DIED"
                        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE RESOURCE USAGE"
                        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
                        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION FAILURE"
                        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
                        ApplicationExitInfo.REASON_OTHER -> "OTHER KILLS BY SYSTEM"
                        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION CHANGE"
                        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
                        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER REQUESTED"
                        ApplicationExitInfo.REASON_USER_STOPPED -> "USER STOPPED"
                        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
                        else -> "UNKNOWN"
                    }

                    // All metadata values are sent as strings, so a null description becomes
                    // "null".
                    AppDebugEventsTracking
                        .builder
                        .setEventName(PerfTrackingDebugEventsName.ANR_APP_EXIT_INFO_REPORTING)
                        .setMetaData(
                            mapOf(
                                "timestamp" to it.timestamp.toString(),
                                "description" to it.description.toString(),
                                "pss" to it.pss.toString(),
                                "importance" to it.importance.toString(),
                                "status" to it.status.toString(),
                                "reason" to exitInfoReason
                            )
                        ).sendToJumbo()
                }
            }
            if (filteredAppExitInfoList.isNotEmpty()) {
                // Update DetectTime to latest
                val ts = filteredAppExitInfoList[0].timestamp
                prefs.edit().putLong(prevDetectTimeKey, ts).apply()
            } else {
                // With nothing new, the stored time moves to now, so exits recorded earlier than
                // this moment are never reported later.
                prefs.edit().putLong(
                    prevDetectTimeKey,
                    System.currentTimeMillis()
                ).apply()
            }
        }
    }
}
