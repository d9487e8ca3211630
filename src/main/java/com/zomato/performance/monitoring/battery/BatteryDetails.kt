/*
 * Serializable battery snapshot; the two power flags default to null when not provided.
 */
package com.zomato.performance.monitoring.battery

import java.io.Serializable

data class BatteryDetails(
    val level: Int,
    val charging: Boolean,
    val chargeSource: BatteryChargeSource,
    val temperature: Int,
    val powerModeEnabled: Boolean? = null,
    val batteryOptimizationDisabled: Boolean? = null,
) : Serializable
