/*
 * Runs one video action delivery for VideoActionTrackingWorker. It parses the input with
 * VideoActionDataParser, builds the tracking configuration, then reports cliUbid, uclid, seconds
 * viewed and action type through EventTrackingClient. A non-null response returns success with
 * uclid, action type and attempt count; a null response or send exception defers to scheduleRetry,
 * and any other error returns failure.
 */
package tracking.workers

import android.util.Log
import androidx.work.Data
import androidx.work.ListenableWorker
import tracking.EventTrackingClient
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker
import ad.events.VideoActionDataParser
import logging.DebugFlags

suspend fun VideoActionTrackingWorker.processVideoAction(): ListenableWorker.Result {

    return try {
        // Parsing comes before configuration, so bad input fails without building a client; the
        // elvis return exits the function directly.
        val videoActionData = VideoActionDataParser.fromData(inputData)
            ?: return ListenableWorker.Result.failure(
                Data.Builder()
                    .put("error", "Invalid video action data")
                    .build()
            )

        // Gated only by the global DebugFlags switch; the per-job debug input read below has no
        // effect on this log or the later ones.
        if (DebugFlags.enabled) {
            Log.d("OSMOS_SDK", "Processing video action: ${videoActionData.actionType}, attempt: ${videoActionData.attemptCount}")
        }

        val clientId = inputData.getString("clientId") ?: ""
        val debug = inputData.getBoolean("debug", false)
        val eventTrackingHost = inputData.getString("eventTrackingHost") ?: ""

        // Built inside the outer try, so an exception from SdkConfig or the client constructor
        // ends in a failure result rather than a retry.
        val sdkConfig = SdkConfig(clientId, debug, "", "", eventTrackingHost)

        val eventTrackingClient = EventTrackingClient(sdkConfig)

        // Failures while sending the event are handed to the worker's retry handling
        try {
            val response = eventTrackingClient.registerVideoActionEvent(
                videoActionData.cliUbid,
                videoActionData.uclid,
                videoActionData.videoViewSec,
                videoActionData.actionType,
                null,
                null
            )

            if (response != null) {
                if (DebugFlags.enabled) {
                    Log.d("OSMOS_SDK", "Video action tracked successfully: ${videoActionData.actionType}")
                }
                // actionType is stored through toString because WorkManager Data holds only
                // primitive values, strings and their arrays.
                ListenableWorker.Result.success(
                    Data.Builder()
                        .put("uclid", videoActionData.uclid)
                        .put("action_type", videoActionData.actionType.toString())
                        .put("result", "success")
                        .put("attempt_count", videoActionData.attemptCount)
                        .build()
                )
            } else {
                scheduleRetry(videoActionData)
            }
        } catch (error: Exception) {
            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", "Video action tracking failed: ${error.message}")
            }
            scheduleRetry(videoActionData)
        }

    } catch (e: Exception) {
        // Catches parse and setup errors and anything scheduleRetry throws; nothing is logged on
        // this path, unlike the ad click worker.
        ListenableWorker.Result.failure(
            Data.Builder()
                .put("error", "Worker execution failed: ${e.message}")
                .build()
        )
    }
}
