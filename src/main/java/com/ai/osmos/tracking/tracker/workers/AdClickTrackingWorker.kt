/*
 * Sends one ad click event from a WorkManager job and, when that fails, enqueues a fresh request
 * for itself with exponential backoff. `doWork` parses the click from inputData, builds an
 * SdkConfig from the clientId, eventTrackingHost and debug keys, and calls EventTrackingClient on
 * the IO dispatcher. A null result or an exception goes to `scheduleRetry`, which copies those
 * keys and the next attempt number into the new request's input. Any retry is a separate work
 * request rather than a WorkManager retry.
 */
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
import androidx.work.workDataOf
import tracking.EventTrackingClient
import com.ai.osmos.core.SdkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.DebugFlags
import ad.events.AdClickData
import ad.events.AdClickDataParser
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * WorkManager-based background worker for ad click tracking.
 */
class AdClickTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Parse ad click data from worker input
        val adClickData = AdClickDataParser.fromData(inputData)
            ?: return@withContext Result.failure()
        // Input the parser cannot read has already failed above with no retry. From here on, any
        // exception becomes a retry.
        try {
            val config = SdkConfig(
                clientId = inputData.getString("clientId") ?: "",
                debug = inputData.getBoolean("debug", false),
                displayAdsHost = "",
                productAdsHost = "",
                eventTrackingHost = inputData.getString("eventTrackingHost") ?: ""
            )
            val result = EventTrackingClient(config).registerAdClickEvent(
                cliUbid = adClickData.cliUbid,
                uclid = adClickData.uclid,
                trackingParams = null,
                errorCallback = null
            )
            // A null result from `registerAdClickEvent` counts as a failed send and takes the same
            // path as an exception.
            return@withContext if (result != null) Result.success() else scheduleRetry(adClickData)
        } catch (e: Exception) {
            return@withContext scheduleRetry(adClickData)
        }
    }

    /**
     * Helper method to schedule retry work with exponential backoff
     */
    internal fun scheduleRetry(data: AdClickData): Result {
        // This is the number of the run about to be scheduled. With maxRetries 3, stored attempts
        // 0 and 1 schedule runs 1 and 2, while stored attempt 2 gives 3, which is not below 3, so
        // the chain ends after three runs.
        val attemptCount = data.attemptCount + 1
        val uclid = data.uclid
        val cliUbid = data.cliUbid
        val maxRetries = data.maxRetries

        return if (attemptCount < maxRetries) {
            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", "Scheduling retry $attemptCount/$maxRetries for ad click: $uclid")
            }

            // Exponential backoff: 2^attempt seconds, capped at reasonable limits
            val delaySeconds = minOf(2.0.pow(attemptCount).toLong(), 300L) // Max 5 minutes

             // Example delays: attempt 1 waits 2s, attempt 4 waits 16s, and attempt 9 would wait
             // 512s but is cut to 300s.
             if (DebugFlags.enabled) {
                 Log.d("OSMOS", "Calculated backoff delay: ${delaySeconds}s for attempt $attemptCount")
             }

            // Create new input data with incremented attempt count
            val retryInputData = Data.Builder()
                .putString("uclid", uclid)
                .putString("cli_ubid", cliUbid)
                .putInt("position", data.position)
                .putLong("timestamp", data.timestamp)
                .putInt("attempt_count", attemptCount)
                .putInt("max_retries", maxRetries)
                .putString("clientId", inputData.getString("clientId"))
                .putString("eventTrackingHost", inputData.getString("eventTrackingHost"))
                .putBoolean("debug", inputData.getBoolean("debug", false))
                .build()

            // The request waits for both the delay and a connected network, and its tag lets it be
            // looked up or cancelled with other click retries. If enqueueing throws, the error is
            // only logged and no further attempt exists.
            try {
                // Schedule the retry work
                val retryWorkRequest = OneTimeWorkRequest.Builder(AdClickTrackingWorker::class.java)
                    .setInputData(retryInputData)
                    .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .addTag("ad_click_tracking")
                    .build()

                WorkManager.getInstance(applicationContext).enqueue(retryWorkRequest)

                if (DebugFlags.enabled) {
                    Log.d("OSMOS_SDK", "Retry work scheduled with ${delaySeconds}s delay")
                }
            } catch (retryException: Exception) {
                if (DebugFlags.enabled) {
                    Log.d("OSMOS_SDK", "Failed to schedule retry work: ${retryException.message}")
                }
            }

            // This run reports failure even when a retry was queued. Only a later run with a
            // non-null result reports success.
            Result.failure()
        } else {
            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", "Max retries exceeded for ad click: $uclid. Giving up.")
            }
            // Return failure with data for potential failure handling
            val failureData = workDataOf(
                "error" to "Max retries exceeded for ad click tracking",
                "uclid" to uclid,
                "attempt_count" to data.attemptCount
            )
            // The output carries the attempt count this run received, not the incremented one.
            Result.failure(failureData)
        }
    }
    
}
