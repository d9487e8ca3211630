/*
 * Stand-in for the analytics client's performance metric event: the fields its callers set, which
 * Jumbo.sendToJumbo writes to the Android log.
 */
package com.library.zomato.jumbo2.tables

data class AppPerfMetric(
    var eventName: String? = null,
    var pageName: String? = null,
    var isDebug: Boolean? = null,
    var appType: String? = null,
    var appVersion: String? = null,
    var osVersion: String? = null,
    var deviceName: String? = null,
    var durationTime: Long? = null,
    var frameInfo: FrameInfo? = null,
    var networkInfo: NetworkInfo? = null,
) {
    data class FrameInfo(val jankyFrames: Int, val totalFrames: Int)

    data class NetworkInfo(
        val downloadsInKB: Long,
        val uploadsInKB: Long,
        val imageDownloadsInKB: Long,
        val videoDownloadsInKB: Long,
        val imageCacheHitRatio: Double,
        val videoCacheHitRatio: Double,
    )

    class Builder {
        private val metric = AppPerfMetric()

        fun setEventName(eventName: String) = apply { metric.eventName = eventName }
        fun setPageName(pageName: String) = apply { metric.pageName = pageName }
        fun setIsDebug(isDebug: Boolean?) = apply { metric.isDebug = isDebug }
        fun setAppType(appType: String) = apply { metric.appType = appType }
        fun setAppVersion(appVersion: String) = apply { metric.appVersion = appVersion }
        fun setOSVersion(osVersion: String) = apply { metric.osVersion = osVersion }
        fun setDeviceName(deviceName: String) = apply { metric.deviceName = deviceName }
        fun setDurationTime(durationTime: Long) = apply { metric.durationTime = durationTime }
        fun setFrameInfo(frameInfo: FrameInfo) = apply { metric.frameInfo = frameInfo }
        fun setNetworkInfo(networkInfo: NetworkInfo) = apply { metric.networkInfo = networkInfo }
        fun build() = metric.copy()
    }
}
