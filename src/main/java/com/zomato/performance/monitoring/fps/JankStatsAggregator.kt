/*
 * Counts the frames JankStats delivers for one window and turns them into two kinds of report.
 * Each frame updates running totals and a bucket of FRAME_BUCKET_SIZE frames. When the bucket
 * fills, its perceived FPS goes to the listener and the bucket resets. issueJankReport sends the
 * running totals on demand.
 */
package com.zomato.performance.monitoring.fps

import android.view.Window
import androidx.metrics.performance.JankStats

class JankStatsAggregator(window: Window, private val listener: OnJankReportListener) {
    /**
     * Receives the perceived FPS for every bucket of frames and a jank report whenever one is issued.
     */
    interface OnJankReportListener {
        fun reportPerceivedFPS(perceivedFPS: Float, avgFrameDuration: Float, bucketFrameCount: Int, bucketJankFrameCount: Int)
        fun onJankReport(reason: String, totalFrames: Int, totalJankyFrames: Int, avgJankyFrameDuration: Long)
    }

    /**
     * These running totals feed issueJankReport, while the bucket fields below restart every
     * FRAME_BUCKET_SIZE frames.
     */
    private var totalFrames = 0
    private var totalJankyFrames = 0
    private var bucketFrameCount = 0
    private var bucketJankFrameCount = 0
    private var jankyFrameDurationNanos: Long = 0
    private var bucketDurationNanos: Long = 0
    /**
     * A janky frame adds its measured UI duration to the bucket, while any other frame adds the
     * fixed NON_JANK_FRAME_DURATION. For example, one 50 ms janky frame plus 14 others gives
     * 283,333,324 ns, which averages about 18.89 ms and about 52.9 FPS. Fifteen non-janky frames
     * give about 60 FPS.
     */
    private val jankFrameListener = JankStats.OnFrameListener { frameData ->
        totalFrames += 1
        bucketFrameCount += 1
        if (frameData.isJank) {
            totalJankyFrames += 1
            bucketJankFrameCount += 1
            jankyFrameDurationNanos += frameData.frameDurationUiNanos
            bucketDurationNanos += frameData.frameDurationUiNanos
        } else {
            bucketDurationNanos += NON_JANK_FRAME_DURATION
        }

        if (bucketFrameCount == FRAME_BUCKET_SIZE) {
            // Average frame duration of the bucket in milliseconds.
            val frameDuration = bucketDurationNanos / (FRAME_BUCKET_SIZE * MILLI_TO_NANO).toFloat()
            val perceivedFPS = SEC_TO_MILLIS / frameDuration
            listener.reportPerceivedFPS(perceivedFPS, frameDuration, bucketFrameCount, bucketJankFrameCount)
            bucketFrameCount = 0
            bucketJankFrameCount = 0
            bucketDurationNanos = 0
        }


    }

    val jankStats = JankStats.createAndTrack(window, jankFrameListener).apply {
        // A frame is janky as soon as it takes longer than the expected frame time.
        jankHeuristicMultiplier = 1.0f
    }

    /**
     * Issues a jank report and resets total frames tracked.
     */
    fun issueJankReport(reason: String = "") {
        val avgJankyFrameDuration: Long
        if (totalJankyFrames > 0) {
            // This is integer division in nanoseconds, so 100,000,000 ns over 3 janky frames gives
            // 33,333,333.
            avgJankyFrameDuration = (jankyFrameDurationNanos / totalJankyFrames)
        } else {
            // No janky frames, so there is no average duration.
            avgJankyFrameDuration = 0
        }
        listener.onJankReport(reason, totalFrames, totalJankyFrames, avgJankyFrameDuration)
        totalFrames = 0
    }

    companion object {
        const val SEC_TO_MILLIS = 1000
        const val MILLI_TO_NANO = 1_000_000
        /**
         * Frames per FPS bucket; 15 times MILLI_TO_NANO is the divisor that turns bucket
         * nanoseconds into an average in milliseconds.
         */
        const val FRAME_BUCKET_SIZE = 15
        const val NON_JANK_FRAME_DURATION = 16_666_666
    }
}
