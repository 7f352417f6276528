package com.ai.osmos.tracking.tracker.workers

import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import logging.DebugFlags
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * The retry of the video workers: while attemptCount is below maxRetries, enqueues workerClass again
 * after 2^attemptCount seconds (at most 5 minutes) with the event's data, the attempt count and this
 * run's config keys. The run itself ends in failure either way; the follow-up request does the retry.
 */
internal fun CoroutineWorker.retryWithBackoff(
    workerClass: Class<out ListenableWorker>,
    tag: String,
    uclid: String,
    attemptCount: Int,
    maxRetries: Int,
    eventData: Data.Builder
): ListenableWorker.Result {
    // With maxRetries 3, attempts 1 and 2 reschedule and attempt 3 gives up.
    if (attemptCount < maxRetries) {
        // Delay is 2^attemptCount seconds: attempt 1 gives 2 s, and attempt 8 gives 256 s. From
        // attempt 9 onward (512 s), the 300 s cap applies.
        val delaySeconds = minOf(2.0.pow(attemptCount).toLong(), 300L)
        if (DebugFlags.enabled) {
            Log.d("OSMOS_SDK", "Scheduling retry $attemptCount/$maxRetries for $tag: $uclid, delay ${delaySeconds}s")
        }
        // Data.Builder puts return the same builder, so the caller's eventData also receives these
        // keys.
        val retryInputData = eventData
            .putInt("attempt_count", attemptCount)
            .putInt("max_retries", maxRetries)
            .putString("clientId", inputData.getString("clientId"))
            .putString("eventTrackingHost", inputData.getString("eventTrackingHost"))
            .putBoolean("debug", inputData.getBoolean("debug", false))
            .build()
        try {
            // The retry runs only after both the delay has passed and a network is connected.
            val retryWorkRequest = OneTimeWorkRequest.Builder(workerClass)
                .setInputData(retryInputData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag(tag)
                .build()
            WorkManager.getInstance(applicationContext).enqueue(retryWorkRequest)
        } catch (retryException: Exception) {
            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", "Failed to schedule retry work: ${retryException.message}")
            }
        }
    } else if (DebugFlags.enabled) {
        Log.d("OSMOS_SDK", "Max retries exceeded for $tag: $uclid. Giving up.")
    }
    return ListenableWorker.Result.failure()
}
