/*
 * Exception logged through the communicator when a collector has not started.
 */
package com.zomato.performance.deviceinfo

class DeviceStatsFetchException(msg:String?, throwable : Throwable?): Exception(msg, throwable)
