package com.zomato.performance.monitoring.fps

/**
 * Marks an activity class whose frames ActivityFrameMetrics tracks when reportJank is true.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class RecordFrameMetrics(val reportJank: Boolean)
