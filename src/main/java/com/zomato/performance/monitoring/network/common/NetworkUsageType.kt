/*
 * The two directions of network traffic: upload and download.
 */
package com.zomato.performance.monitoring.network.common

enum class NetworkUsageType {
    Upload,
    Download
}
