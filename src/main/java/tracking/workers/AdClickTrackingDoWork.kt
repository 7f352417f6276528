/*
 * Runs one ad click delivery for AdClickTrackingWorker. It reads the client id, debug flag and
 * tracking host from input data, parses the click with AdClickDataParser, and sends it through
 * EventTrackingClient. A non-null response returns success; a null response or a send exception
 * returns whatever scheduleRetry gives.
 */
package tracking.workers

import android.util.Log
import androidx.work.Data
import androidx.work.ListenableWorker
import tracking.EventTrackingClient
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import ad.events.AdClickDataParser
import logging.DebugFlags

suspend fun AdClickTrackingWorker.processAdClick(): ListenableWorker.Result {
    // Absent keys fall back to empty strings and debug off, so a job never fails for missing
    // configuration.
    val clientId = inputData.getString("clientId") ?: ""
    val debug = inputData.getBoolean("debug", false)
    val eventTrackingHost = inputData.getString("eventTrackingHost") ?: ""

    val sdkConfig = SdkConfig(clientId, debug, "", "", eventTrackingHost)

    return try {
        // The elvis return leaves the whole function, so malformed input fails at once and never
        // reaches scheduleRetry.
        val adClickData = AdClickDataParser.fromData(inputData)
            ?: return ListenableWorker.Result.failure(
                Data.Builder()
                    .put("error", "Invalid ad click data")
                    .build()
            )

        // Logs only when both the per-job debug input and the global DebugFlags switch are on.
        if (debug && DebugFlags.enabled) {
            Log.d("OSMOS_SDK", "Processing ad click: ${adClickData.uclid}, attempt: ${adClickData.attemptCount}")
        }

        val eventTrackingClient = EventTrackingClient(sdkConfig)

        // Failures while sending the event are handed to the worker's retry handling
        try {
            val response = eventTrackingClient.registerAdClickEvent(
                adClickData.cliUbid,
                adClickData.uclid,
                null,
                null
            )

            // Only null counts as a failed send; any non-null response is treated as success
            // whatever it holds.
            if (response != null) {
                if (DebugFlags.enabled) {
                    Log.d("OSMOS_SDK", "Ad click tracked successfully: ${adClickData.uclid}")
                }
                ListenableWorker.Result.success(
                    Data.Builder()
                        .put("uclid", adClickData.uclid)
                        .put("result", "success")
                        .put("attempt_count", adClickData.attemptCount)
                        .build()
                )
            } else {
                scheduleRetry(adClickData)
            }
        } catch (error: Exception) {
            if (sdkConfig.debug) Log.w("AdClickTrackingWorker", "Ad click tracking failed: ${error.message}")
            scheduleRetry(adClickData)
        }

    } catch (e: Exception) {
        // Reached by parse or client setup errors, or by an exception from scheduleRetry itself; a
        // failure result ends the work without a WorkManager retry.
        if (sdkConfig.debug) Log.e("AdClickTrackingWorker", "Worker execution failed: ${e.message}", e)
        ListenableWorker.Result.failure(
            Data.Builder()
                .put("error", "Worker execution failed: ${e.message}")
                .build()
        )
    }
}
