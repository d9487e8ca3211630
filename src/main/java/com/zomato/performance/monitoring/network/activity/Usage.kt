/*
 * Mutable network usage counters, with separate image and video cache hit and miss tallies whose
 * ratios are computed on read.
 */
package com.zomato.performance.monitoring.network.activity

data class Usage(
    var downloads: Long = 0,
    var uploads: Long = 0,
    var timeTaken: Long = 0
) {
    var imageDownloads: Long = 0
    var videoDownloads: Long = 0
    var imageCacheUsage : CacheUsage = CacheUsage()
    var videoCacheUsage : CacheUsage = CacheUsage()

    data class CacheUsage(
        var hit: Long = 0,
        var miss: Long = 0
    ) {
        // 3 hits and 1 miss give 0.75; no lookups at all gives 0.0.
        val hitRatio: Double get() {
            if ((hit + miss) == 0L) {
                return 0.0
            }

            return (hit.toDouble() / (hit + miss).toDouble())
        }

        fun getHitToMissRatio(): Double {
            // No misses yields 0.0, even when hits exist.
            if (miss == 0L) {
                return 0.0
            }

            return (hit.toDouble() / miss.toDouble())
        }
    }


}
