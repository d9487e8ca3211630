/*
 * Stand-in for the analytics client's debug event: sending it writes the event, with all its
 * fields, as one line to the Android log under the tag "Jumbo".
 */
package com.library.zomato.jumbo2.tables

import android.util.Log
import com.library.zomato.jumbo2.Jumbo

data class AppDebugEventsTracking(
    val eventName: String?,
    val snippetInfo: SnippetInfo?,
    val metaData: Map<String, String>?,
) {
    data class SnippetInfo(val type: String?, val pageName: String?, val id: String?)

    class Builder {
        private var eventName: String? = null
        private var snippetInfo: SnippetInfo? = null
        private var metaData: Map<String, String>? = null

        fun setEventName(eventName: String) = apply { this.eventName = eventName }
        fun setSnippetInfo(snippetInfo: SnippetInfo) = apply { this.snippetInfo = snippetInfo }
        fun setMetaData(metaData: Map<String, String>) = apply { this.metaData = metaData }

        fun sendToJumbo() {
            Log.i(Jumbo.TAG, AppDebugEventsTracking(eventName, snippetInfo, metaData).toString())
        }
    }

    companion object {
        val builder: Builder get() = Builder()
    }
}
