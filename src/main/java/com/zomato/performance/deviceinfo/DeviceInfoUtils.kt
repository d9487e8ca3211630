package com.zomato.performance.deviceinfo

/**
 * Binary megabytes: 3221225472 bytes gives 3072 MB, and dividing again by 1024 gives 3 GB.
 */
fun convertBytesToMB(value: Long) = value * 1f / (1024 * 1024)

fun convertBytesToGB(value: Long) = convertBytesToMB(value) / 1024

/*
* Using RAM in GB as criteria for low end devices.
* Unknown RAM (0) is not treated as low end.
* */
fun shouldDisableNonMediaAssets(deviceInfo: DeviceInfo?): Boolean =
    deviceInfo != null && deviceInfo.deviceRam != 0L &&
            convertBytesToGB(deviceInfo.deviceRam) < 3F
