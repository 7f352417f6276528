/*
 * Sends one queued video-action event in the background through processVideoAction, and builds the
 * follow-up request when a send fails. scheduleRetry passes attemptCount + 1 to retryWithBackoff.
 * That function re-enqueues this worker with the event's keys while the count is below maxRetries.
 * Example: a first failure at attempt 0 schedules attempt 1 after 2^1 = 2 seconds.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import ad.events.VideoActionData
import tracking.workers.processVideoAction

/**
 * Background worker for video action tracking with retry support
 */
class VideoActionTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * The event's fields come from input data written by AdController.enqueue or by an earlier
     * scheduleRetry, which use the same keys.
     */
    override suspend fun doWork(): Result = processVideoAction()

    /**
     * Schedules the retry of a failed send with exponential backoff
     */
    internal fun scheduleRetry(data: VideoActionData): Result = retryWithBackoff(
        VideoActionTrackingWorker::class.java, "video_action_tracking", data.uclid,
        data.attemptCount + 1, data.maxRetries,
        Data.Builder()
            .putString("uclid", data.uclid)
            .putString("cli_ubid", data.cliUbid)
            .putString("action_type", data.actionType.actionType)
            .putFloat("video_view_sec", data.videoViewSec)
            .putInt("position", data.position)
            .putLong("timestamp", data.timestamp)
    )
}
