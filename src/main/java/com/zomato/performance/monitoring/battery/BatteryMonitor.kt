/*
 * Reads battery and power state for performance reporting. initialize caches the BatteryManager,
 * the PowerManager and the error communicator; until it runs, getBatteryLevel, the generic power
 * save check and the optimization check return null. getBatteryDetails reads the sticky battery
 * broadcast on the IO dispatcher, derives percentage, charging state, charge source and
 * temperature, then calls both power checks to fill BatteryDetails.
 */
package com.zomato.performance.monitoring.battery

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Intent
import android.content.IntentFilter

/**
 * Helper util class to get the battery details like battery level, battery charging status, temperature,
 * etc
 * */
object BatteryMonitor {

    /**
     * Set only by initialize from the application context; stays null before that or when the
     * service cast fails.
     */
    private var batteryManager: BatteryManager? = null
    private var powerManager: PowerManager? = null
    private var communicator: BatteryMonitorCommunicator? = null

    /**
     * Calling it again replaces all three cached values; the application context is used so the
     * cached managers do not hold the passed context.
     */
    fun initialize(
        context: Context,
        communicator: BatteryMonitorCommunicator,
    ) {
        this.batteryManager = context.applicationContext.getSystemService(
            Context.BATTERY_SERVICE
        ) as? BatteryManager
        this.powerManager =
            context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        this.communicator = communicator
    }

    /**
     * To get the battery details
     * The work, including the power save mode query, runs on the IO dispatcher
     * */
    suspend fun getBatteryDetails(context: Context): BatteryDetails? {
        return withContext(Dispatchers.IO) {
            // Registering with a null receiver only returns the current sticky battery intent and
            // keeps no listener; a null intent makes the whole call return null.
            val intent = ContextCompat.registerReceiver(
                context.applicationContext,
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                ContextCompat.RECEIVER_EXPORTED
            ) ?: return@withContext null

            val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A full battery also counts, so a device plugged in at 100% reports charging as true.
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL

            val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Level 45 of scale 100 gives 45, level 3 of scale 5 gives 60; a missing or invalid
            // extra gives -1.
            val batteryPercentage: Int = if (scale > 0 && level >= 0) {
                (level * 100) / scale
            } else {
                -1
            }

            val chargePlug: Int = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            val usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
            val acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC
            val wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS
            var chargeSource: BatteryChargeSource = BatteryChargeSource.UNKNOWN
            // Any other plug value, including -1 when the extra is missing, leaves the source as
            // UNKNOWN.
            when {
                usbCharge -> chargeSource = BatteryChargeSource.USB
                acCharge -> chargeSource = BatteryChargeSource.AC
                wirelessCharge -> chargeSource = BatteryChargeSource.WIRELESS
            }

            val temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
            // The extra is in tenths of a degree Celsius, so 325 becomes 32 through integer
            // division, and a missing value of -1 becomes 0.
            val temperature = temp / 10

            BatteryDetails(
                level = batteryPercentage,
                charging = isCharging,
                chargeSource = chargeSource,
                temperature = temperature,
                powerModeEnabled = isPowerSaveModeEnabled(context),
                batteryOptimizationDisabled = isBatteryOptimizationDisabled(context)
            )
        }
    }

    /**
     * To get the power save mode of the device
     * */
    fun isPowerSaveModeEnabled(context: Context): Boolean? {
        // Settings.System.getInt without a default throws when the key is absent; that lands in
        // the catch below, is logged and yields null.
        try {
            val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)

            // Check if the manufacturer is Xiaomi
            if (manufacturer.contains("xiaomi")) {
                // Use a Xiaomi-specific check for power saving mode
                val powerSaveModeStatus =
                    Settings.System.getInt(
                        context.applicationContext.contentResolver,
                        "POWER_SAVE_MODE_OPEN"
                    )
                // On this branch the generic PowerManager check is not consulted.
                return powerSaveModeStatus == 1
            }

            // Check if the manufacturer is Huawei
            if (manufacturer.contains("huawei")) {
                // Use a Huawei-specific check for power saving mode
                val powerSaveModeStatus =
                    Settings.System.getInt(
                        context.applicationContext.contentResolver,
                        "SmartModeStatus"
                    )
                // True only when the stored value equals 4; any other value gives false.
                return powerSaveModeStatus == 4
            }

            // All other manufacturers fall back to the cached PowerManager, which is null before
            // initialize.
            val powerManager = powerManager ?: return null

            // Use generic API for power saving mode
            return powerManager.isPowerSaveMode

        } catch (e: Exception) {
            communicator?.logException(e)
            return null
        }
    }

    /**
     * Returns null below API 23 or before initialize, otherwise whether this package is exempt
     * from battery optimizations.
     */
    fun isBatteryOptimizationDisabled(context: Context): Boolean? {
        val powerManager = powerManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null) {
            powerManager
                .isIgnoringBatteryOptimizations(context.applicationContext.packageName)
        } else {
            null
        }

    }

    /**
     * To get the battery level
     * */
    fun getBatteryLevel(): Int? {
        // Null before initialize; the capacity property is read directly from BatteryManager
        // without the broadcast used by getBatteryDetails.
        return batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

}
