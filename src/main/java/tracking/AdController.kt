/*
 * Turns each tracking call into a one-off WorkManager job. The call's ids, the SDK config keys and
 * any event fields are packed into input data. The job then waits for a connected network before
 * its worker runs. No request is sent here; a failure only reaches the caller if building or
 * enqueuing the job throws.
 */
package tracking

import android.content.Context
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import com.ai.osmos.tracking.tracker.workers.ImpressionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoProgressTrackingWorker
import com.ai.osmos.utils.error.ErrorCallback

/**
 * The tracker every view gets: each track call enqueues the matching worker, which sends the event
 * and retries a failed send. A failure to enqueue is reported through errorCallback.
 */
class AdController(
    private val context: Context,
    private val configHolder: AdConfigHolder,
    private val config: SdkConfig
) : AdTracker {

    /**
     * Null by default; while it is null, enqueue failures are dropped without any report.
     */
    override var errorCallback: ErrorCallback? = null

    override fun trackClick(uclid: String, cliUbid: String) =
        enqueue(AdClickTrackingWorker::class.java, "ad_click_tracking", uclid, cliUbid)

    /**
     * The input data is identical to that of trackClick, with the same worker and tag.
     */
    override fun trackVideoClick(uclid: String, cliUbid: String) =
        enqueue(AdClickTrackingWorker::class.java, "ad_click_tracking", uclid, cliUbid)

    override fun trackImpression(uclid: String, cliUbid: String) =
        enqueue(ImpressionTrackingWorker::class.java, "impression_tracking", uclid, cliUbid)

    /**
     * Stores the action's actionType string rather than the enum, because work data holds only
     * primitives, strings and their arrays.
     */
    override fun trackVideoAction(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) =
        enqueue(
            VideoActionTrackingWorker::class.java, "video_action_tracking", uclid, cliUbid,
            "action_type" to actionType.actionType, "video_view_sec" to videoViewSec
        )

    /**
     * Both durations go in as Float, the same type the progress worker's retry writes back with
     * putFloat.
     */
    override fun trackProgress(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) =
        enqueue(
            VideoProgressTrackingWorker::class.java, "video_progress_tracking", uclid, cliUbid,
            "video_view_sec" to videoViewSec, "video_duration_sec" to videoDurationSec
        )

    private fun enqueue(
        worker: Class<out ListenableWorker>,
        tag: String,
        uclid: String,
        cliUbid: String,
        vararg extra: Pair<String, Any?>
    ) {
        try {
            // The keys match those written by retryWithBackoff and scheduleRetry, so a retried job
            // reads the same input. A value type that Data cannot hold makes workDataOf throw,
            // which lands in the catch below.
            val inputData = workDataOf(
                "uclid" to uclid,
                "cli_ubid" to cliUbid,
                "clientId" to config.clientId,
                "eventTrackingHost" to config.eventTrackingHost,
                "debug" to config.debug,
                *extra
            )
            // The request gets no unique name, so repeated calls for the same uclid queue separate
            // jobs.
            val request = OneTimeWorkRequest.Builder(worker)
                .setInputData(inputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag(tag)
                .build()
            // getInstance throws when WorkManager has not been initialized for the app, one of the
            // failures caught below.
            WorkManager.getInstance(context).enqueue(request)
        } catch (e: Exception) {
            // Uses the same code as ErrorType.UNKNOWN; a null exception message shows up as "null"
            // in the text.
            errorCallback?.onError("ERROR_UNKNOWN", "Failed to enqueue $tag: ${e.message}", e)
        }
    }
}
