package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import ad.events.VideoProgressData
import logging.DebugFlags
import tracking.workers.VideoProgressTrackingLambda
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * Background worker for video progress tracking with retry support
 */
class VideoProgressTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result = VideoProgressTrackingLambda(this).execute()

    /**
     * Helper method to schedule retry work with exponential backoff
     */
    internal fun scheduleRetry(data: VideoProgressData): Result {
        val attemptCount = data.attemptCount + 1
        val maxRetries = data.maxRetries

        // With maxRetries 3, attempts 1 and 2 reschedule and attempt 3 gives up.
        return if (attemptCount < maxRetries) {
            // Exponential backoff: 2^attempt seconds, capped at reasonable limits
            val delaySeconds = minOf(2.0.pow(attemptCount).toLong(), 300L) // Max 5 minutes

            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", "Scheduling retry $attemptCount/$maxRetries for video progress: ${data.uclid}, delay ${delaySeconds}s")
            }

            // Create new input data with incremented attempt count, keeping the config keys
            val retryInputData = Data.Builder()
                .putString("uclid", data.uclid)
                .putString("cli_ubid", data.cliUbid)
                .putFloat("video_view_sec", data.videoViewSec)
                .putFloat("video_duration_sec", data.videoDurationSec)
                .putInt("position", data.position)
                .putLong("timestamp", data.timestamp)
                .putInt("attempt_count", attemptCount)
                .putInt("max_retries", maxRetries)
                .putString("clientId", inputData.getString("clientId"))
                .putString("eventTrackingHost", inputData.getString("eventTrackingHost"))
                .putBoolean("debug", inputData.getBoolean("debug", false))
                .build()

            try {
                val retryWorkRequest = OneTimeWorkRequest.Builder(VideoProgressTrackingWorker::class.java)
                    .setInputData(retryInputData)
                    .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .addTag("video_progress_tracking")
                    .build()

                WorkManager.getInstance(applicationContext).enqueue(retryWorkRequest)
            } catch (retryException: Exception) {
                if (DebugFlags.enabled) {
                    Log.d("OSMOS_SDK", "Failed to schedule retry work: ${retryException.message}")
                }
            }

            // Returns failure even after queuing a retry; the follow-up request does the retry.
            Result.failure()
        } else {
            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", "Max retries exceeded for video progress: ${data.uclid}. Giving up.")
            }
            Result.failure()
        }
    }

    companion object {
        /**
         * What a failed send ends in: a retry while attempts remain, else a plain failure.
         */
        internal fun fallbackResult(worker: VideoProgressTrackingWorker, data: VideoProgressData): Result =
            worker.scheduleRetry(data)
    }
}
