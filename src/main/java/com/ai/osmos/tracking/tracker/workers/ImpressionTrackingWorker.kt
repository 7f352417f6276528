/*
 * Sends one ad impression, with its position, from a WorkManager job and chains delayed retries
 * until maxRetries is reached. `doWork` parses ImpressionData from inputData, builds an SdkConfig
 * from the clientId, eventTrackingHost and debug keys, and calls `registerAdImpressionEvent`
 * without switching dispatchers. A null result or a caught exception hands control to
 * `scheduleRetry`. `scheduleRetry` enqueues a new ImpressionTrackingWorker request carrying the
 * next attempt count, and returns failure for the current run.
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
import tracking.EventTrackingClient
import com.ai.osmos.core.SdkConfig
import logging.DebugFlags
import ad.events.ImpressionData
import ad.events.ImpressionDataParser
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * Background worker for tracking ad impressions with retry support
 */
class ImpressionTrackingWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Parsing sits inside the try, so a parse error is caught too. A null result from the
        // parser fails the job at once with no retry.
        return try {
            // Parse impression data from worker input
            val impressionData = ImpressionDataParser.fromData(inputData)
                ?: return Result.failure()

            // Logs the run number counting from 1, so a stored attempt_count of 0 with maxRetries
            // 3 prints "attempt 1/3".
            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", "Processing impression: ${impressionData.uclid} (attempt ${impressionData.attemptCount + 1}/${impressionData.maxRetries})")
            }

            // Get configuration from input data
            // Empty strings stand in for hosts this worker does not use and for missing input
            // keys.
            val config = SdkConfig(
                clientId = inputData.getString("clientId") ?: "",
                debug = inputData.getBoolean("debug", false),
                displayAdsHost = "",  // Not needed for tracking
                productAdsHost = "",   // Not needed for tracking
                eventTrackingHost = inputData.getString("eventTrackingHost") ?: ""
            )

            // Create tracking client
            val eventTrackingClient = EventTrackingClient(config)

            // Send impression
            val result = eventTrackingClient.registerAdImpressionEvent(
                cliUbid = impressionData.cliUbid,
                uclid = impressionData.uclid,
                position = impressionData.position,
                trackingParams = null,
                errorCallback = null
            )

            // A null result is treated as a failed send and retried the same way as an exception.
            if (result != null) {
                if (DebugFlags.enabled) {
                    Log.d("OSMOS_SDK", "Impression tracked successfully: ${impressionData.uclid}")
                }
                Result.success()
            } else {
                // Retry logic
                scheduleRetry(impressionData)
            }

        } catch (e: Exception) {
            // The catch parses again because the impressionData from the try is out of scope here.
            // If the input still cannot be parsed, the job fails without a retry.
            val impressionData = ImpressionDataParser.fromData(inputData)
            if (impressionData != null) {
                scheduleRetry(impressionData)
            } else {
                Result.failure()
            }
        }
    }

    private fun scheduleRetry(impressionData: ImpressionData): Result {
        // With maxRetries 5, stored counts 0 to 3 become 1 to 4 and schedule a retry. Stored count
        // 4 becomes 5 and stops the chain, so there are at most five runs.
        val myAttemptCount = impressionData.attemptCount + 1
        val myMaxRetries = impressionData.maxRetries
        val myUclid = impressionData.uclid
        val myCliUbid = impressionData.cliUbid

        return if (myAttemptCount < myMaxRetries) {
            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", "Scheduling retry $myAttemptCount/$myMaxRetries for impression: $myUclid")
            }

            // Exponential backoff: 2^attempt seconds, capped at reasonable limits
            val delaySeconds = minOf(2.0.pow(myAttemptCount).toLong(), 300L) // Max 5 minutes

            // Attempts 1, 2 and 3 wait 2s, 4s and 8s. Attempt 9 or later is capped at 300s.
            if (DebugFlags.enabled) {
                Log.d("OSMOS", "Calculated backoff delay: ${delaySeconds}s for attempt $myAttemptCount")
            }

            // Create new input data with incremented attempt count
            val retryInputData = Data.Builder()
                .putString("uclid", myUclid)
                .putString("cli_ubid", myCliUbid)
                .putInt("position", impressionData.position)
                .putLong("timestamp", impressionData.timestamp)
                .putInt("attempt_count", myAttemptCount)
                .putInt("max_retries", myMaxRetries)
                .putString("clientId", inputData.getString("clientId"))
                .putString("eventTrackingHost", inputData.getString("eventTrackingHost"))
                .putBoolean("debug", inputData.getBoolean("debug", false))
                .build()

            // The retry also waits for a connected network and is tagged impression_tracking. An
            // enqueue error is only logged, which leaves no pending attempt.
            try {
                // Schedule the retry work
                val retryWorkRequest = OneTimeWorkRequest.Builder(ImpressionTrackingWorker::class.java)
                    .setInputData(retryInputData)
                    .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .addTag("impression_tracking")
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

            // This run reports failure even when a retry was queued. Only a later run whose send
            // returns non-null reports success.
            Result.failure()
        } else {
            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", "Max retries exceeded for impression: $myUclid. Giving up.")
            }
            // Ends the chain, and no output data is attached, unlike the click worker's final
            // failure.
            Result.failure()
        }
    }
}
