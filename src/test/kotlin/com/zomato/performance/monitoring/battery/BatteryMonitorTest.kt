/*
 * Checks how BatteryMonitor builds BatteryDetails from a sticky battery-changed broadcast and the
 * shadowed PowerManager, and how it reads the level from BatteryManager's capacity property. setUp
 * initializes the monitor before each test with a communicator that overrides nothing.
 */
package com.zomato.performance.monitoring.battery

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryMonitorTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        BatteryMonitor.initialize(app, object : BatteryMonitorCommunicator {})
    }

    /**
     * The broadcast is sticky, so it stays the current battery state until the next call replaces
     * it.
     */
    private fun battery(status: Int, level: Int, plugged: Int, extras: Intent.() -> Unit = {}) =
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged).apply(extras))

    @Test
    fun batteryDetailsAndLevel() {
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, BatteryManager.BATTERY_PLUGGED_USB) {
            putExtra(BatteryManager.EXTRA_SCALE, 50)
            putExtra(BatteryManager.EXTRA_TEMPERATURE, 372)
        }
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)
        shadowOf(app.getSystemService(PowerManager::class.java)).apply {
            setIsPowerSaveMode(true)
            setIgnoringBatteryOptimizations(app.packageName, true)
        }
        // 45 of a scale of 50 gives 90 percent, and 372 tenths of a degree give 37, cut down from
        // 37.2.
        assertEquals(BatteryDetails(90, true, BatteryChargeSource.USB, 37, powerModeEnabled = true, batteryOptimizationDisabled = true),
            runBlocking { BatteryMonitor.getBatteryDetails(app) })
        // 77 comes from the capacity property, not from the broadcast's 90.
        assertEquals(77, BatteryMonitor.getBatteryLevel())
    }

    @Test
    fun percentageChargeSourceAndTemperatureFromTheBroadcast() {
        // No broadcast has been sent yet, so there are no details.
        assertNull(runBlocking { BatteryMonitor.getBatteryDetails(app) })

        battery(BatteryManager.BATTERY_STATUS_FULL, 30, BatteryManager.BATTERY_PLUGGED_AC)
        // No scale gives -1 percent, no temperature gives 0, and a full battery counts as
        // charging.
        assertEquals(BatteryDetails(-1, true, BatteryChargeSource.AC, 0, false, false),
            runBlocking { BatteryMonitor.getBatteryDetails(app) })

        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 1, 0) {
            putExtra(BatteryManager.EXTRA_SCALE, 4)
            putExtra(BatteryManager.EXTRA_TEMPERATURE, 259)
        }
        // 1 of 4 is 25 percent, 259 gives 25 rather than 26, and plugged 0 maps to UNKNOWN.
        assertEquals(BatteryDetails(25, false, BatteryChargeSource.UNKNOWN, 25, false, false),
            runBlocking { BatteryMonitor.getBatteryDetails(app) })
    }
}
