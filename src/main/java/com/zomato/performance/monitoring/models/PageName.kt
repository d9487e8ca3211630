package com.zomato.performance.monitoring.models

/**
 * Names the page an activity class reports its network usage under.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class PageName(val name: String)
