/*
 * Exposes three read-only Long timing values each implementer must supply.
 */
package com.zomato.performance.monitoring.appstartup

interface StartupTimeTrackable {
    val activityClassAttributesInitTime: Long
    val activityPreOnCreateTime: Long
    val activityOnCreateTime: Long
}
