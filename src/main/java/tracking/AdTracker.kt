package tracking

import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * What the ad views report: each call hands one event to the background tracking.
 */
interface AdTracker {
    /**
     * In AdController this hears only of failures to enqueue, not of failed sends.
     */
    var errorCallback: ErrorCallback?

    fun trackClick(uclid: String, cliUbid: String)

    /**
     * A separate entry from trackClick so views can report video clicks apart from other clicks.
     */
    fun trackVideoClick(uclid: String, cliUbid: String)

    fun trackImpression(uclid: String, cliUbid: String)

    fun trackVideoAction(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float)

    fun trackProgress(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float)
}
