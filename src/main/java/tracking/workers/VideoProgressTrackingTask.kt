/*
 * Runs one video progress tracking attempt for a WorkManager worker. It reads progress values from
 * the worker's input data, builds an EventTrackingClient from config fields in that same data, and
 * sends one progress event. A non-null response ends the work as success with a summary in the
 * output data. A null response or an exception hands the outcome to the worker's fallbackResult.
 * Anything thrown before sending, or by the fallback itself, ends the work as failure with an
 * "error" message.
 */
package tracking.workers

import ad.events.VideoProgressDataParser
import android.util.Log
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.workDataOf
import tracking.EventTrackingClient
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.tracking.tracker.workers.VideoProgressTrackingWorker
import logging.DebugFlags

class VideoProgressTrackingTask(private val worker: VideoProgressTrackingWorker) {

	suspend fun execute(): Result {
		try {
			val inputData = worker.inputData

			// Extract video progress data
			val progressData = VideoProgressDataParser.fromData(inputData)
			// Unparseable input fails at once without the fallback, since there is no progressData
			// to pass to it.
			if (progressData == null) {
				val error = "Invalid video progress data"
				return Result.failure(workDataOf("error" to error))
			}

			if (DebugFlags.enabled) {
				Log.d("OSMOS_SDK", "Processing video progress: ${progressData.videoViewSec}s/${progressData.videoDurationSec}s, attempt: ${progressData.attemptCount}")
			}

			// Initialize EventTrackingClient
			val config = SdkConfig(
				clientId = inputData.getString("clientId") ?: "",
				debug = inputData.getBoolean("debug", false),
				displayAdsHost = "",
				productAdsHost = "",
				eventTrackingHost = inputData.getString("eventTrackingHost") ?: ""
			)
			// Only the client id, debug flag and event tracking host come from input data; missing
			// strings become "" and the display and product hosts stay empty.
			val eventTrackingClient = EventTrackingClient(config)

			try {
				// Register the progress event and check the response
				val response = eventTrackingClient.registerVideoProgressEvent(
					cliUbid = progressData.cliUbid,
					uclid = progressData.uclid,
					videoViewSec = progressData.videoViewSec,
					videoDurationSec = progressData.videoDurationSec,
					trackingParams = null,
					errorCallback = null
				)

				// Any non-null response counts as success; its content is not examined.
				if (response != null) {
					// Success - response exists, no need to parse it
					if (DebugFlags.enabled) {
						Log.d("OSMOS_SDK", "Video progress tracked successfully: ${progressData.videoViewSec}s/${progressData.videoDurationSec}s")
					}

					// Return success with data
					val result = Data.Builder()
						.put("uclid", progressData.uclid)
						.put("video_view_sec", progressData.videoViewSec)
						.put("video_duration_sec", progressData.videoDurationSec)
						.put("result", "success")
						.put("attempt_count", progressData.attemptCount)
						.build()

					// Output carries the uclid, both second values, "success" and the attempt
					// count taken from the input.
					return Result.success(result)
				} else {
					// Request failed - apply fallback logic
					return VideoProgressTrackingWorker.fallbackResult(worker, progressData)
				}
			} catch (error: Exception) {
				// This catch also receives an exception thrown by fallbackResult in the
				// null-response branch, so the fallback then runs a second time. If it throws
				// again, the outer catch turns that into failure.
				if (DebugFlags.enabled) {
					Log.d("OSMOS_SDK", "Video progress tracking failed: ${error.message}")
				}

				// Apply fallback logic for errors
				return VideoProgressTrackingWorker.fallbackResult(worker, progressData)
			}

		} catch (fallbackError: Exception) {
			// Errors before tracking, or in the fallback itself, fail the work
			val errorMessage = "Worker execution failed: ${fallbackError.message}"

			if (DebugFlags.enabled) {
				Log.d("OSMOS_SDK", errorMessage)
			}
			// An exception without a message gives "Worker execution failed: null" under "error".
			return Result.failure(workDataOf("error" to errorMessage))
		}
	}
}
