package com.zomato.performance.deviceinfo

/**
 * Fetch types for [DeviceStats.getDevicePerformanceStats].
 * */

// Fetch the info currently held by the collectors; if they haven't started yet,
// the previously stored device info is used instead.
const val LAST_FETCHED_INFO = 1

// Fetch the latest info from the collectors.
const val LATEST_INFO = 2
