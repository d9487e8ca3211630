/*
 * Supplies the string key under which a feature's network usage is tracked.
 */
package com.zomato.performance.monitoring.network.feature

interface FeatureNetworkUsageTag {
    val value: String
}
