/*
 * Names where a battery charges from: USB, AC, wireless or unknown.
 */
package com.zomato.performance.monitoring.battery

enum class BatteryChargeSource {
    USB,
    AC,
    WIRELESS,
    UNKNOWN
}
