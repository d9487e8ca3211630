/*
 * The two kinds of media whose network and cache usage is recorded.
 */
package com.zomato.performance.monitoring.models

enum class MediaType {
    IMAGE,
    VIDEO
}
