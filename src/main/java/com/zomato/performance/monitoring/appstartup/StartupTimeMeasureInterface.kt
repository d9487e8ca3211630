/*
 * Exposes a mutable, nullable TimeMark that implementers store and read back.
 */
package com.zomato.performance.monitoring.appstartup

import kotlin.time.TimeMark

interface StartupTimeMeasureInterface {
    var activityCreateDeltaClock: TimeMark?
}
