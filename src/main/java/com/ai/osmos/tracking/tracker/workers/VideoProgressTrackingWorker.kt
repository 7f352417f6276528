package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import ad.events.VideoProgressData
import tracking.workers.VideoProgressTrackingTask

/**
 * Background worker for video progress tracking with retry support
 */
class VideoProgressTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * The task reads this worker's inputData. On a null response or a thrown send it returns
     * fallbackResult(this, data), so the retry path always has parsed progress data.
     */
    override suspend fun doWork(): Result = VideoProgressTrackingTask(this).execute()

    /**
     * Schedules the retry of a failed send with exponential backoff
     */
    internal fun scheduleRetry(data: VideoProgressData): Result = retryWithBackoff(
        VideoProgressTrackingWorker::class.java, "video_progress_tracking", data.uclid,
        data.attemptCount + 1, data.maxRetries,
        Data.Builder()
            .putString("uclid", data.uclid)
            .putString("cli_ubid", data.cliUbid)
            .putFloat("video_view_sec", data.videoViewSec)
            .putFloat("video_duration_sec", data.videoDurationSec)
            .putInt("position", data.position)
            .putLong("timestamp", data.timestamp)
    )

    /**
     * fallbackResult is the only retry hook the task calls. It delegates to scheduleRetry, which
     * passes attemptCount + 1 and the same tag, so one report's retries share
     * "video_progress_tracking".
     */
    companion object {
        /**
         * What a failed send ends in: a retry while attempts remain, else a plain failure.
         */
        internal fun fallbackResult(worker: VideoProgressTrackingWorker, data: VideoProgressData): Result =
            worker.scheduleRetry(data)
    }
}
