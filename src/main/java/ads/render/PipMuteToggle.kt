/*
 * Toggles mute on the InAppPIPView's video player when invoked. It flips the view's muted flag and
 * sets the player volume to 0 or 1. It then swaps the button drawable, reports a MUTE or UNMUTE
 * action to the tracker, and finally calls the view's mute listener.
 */
package ads.render

import android.app.Activity
import android.util.Log
import ads.error.ApiException
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.models.events.VideoActionType
import model.VideoAd
import tracking.AdConfigHolder
import tracking.AdController

internal class PipMuteToggle(
    private val pipView: InAppPIPView,
    private val activity: Activity,
    private val ad: VideoAd,
    private val cliUbid: String
) : () -> Unit {
    override fun invoke() {
        val oldMuted = pipView.isMuted
        val newMuted = !oldMuted
        // The muted flag is flipped before setVolume and restored if the volume call fails.
        pipView.isMuted = newMuted
        val actionType = if (newMuted) VideoActionType.MUTE else VideoActionType.UNMUTE
        try {
            pipView.player.setVolume(if (newMuted) 0f else 1f)
        } catch (e: IllegalStateException) {
            // On a failed volume call the flag is rolled back and the error goes to errorCallback
            // if one is set; no icon, tracking or listener step runs.
            pipView.isMuted = oldMuted
            val apiException = ApiException(
                "ERROR_UNKNOWN",
                "Cannot set volume on released player: ${e.message}",
                e
            )
            val cb = pipView.errorCallback
            cb?.onError(apiException.errorCode, apiException.errorMessage, apiException)
            return
        }
        val iconName = if (newMuted) "mute" else "unmute"
        val resId = activity.resources.getIdentifier(iconName, "drawable", activity.packageName)
        pipView.muteButton.setImageResource(resId)
        val time = pipView.player.currentPosition
        val adId = ad.uclid
        // Integer division drops the fraction before the float conversion; for example, 2500 ms is
        // reported as 2.0 seconds.
        val timeInSeconds = (time / 1000).toFloat()
        // Only AdController and AdConfigHolder trackers record the action; any other tracker type
        // is just logged.
        when (val tracker = pipView.adTracker) {
            is AdController -> tracker.trackVideoAction(adId, cliUbid, actionType, timeInSeconds)
            is AdConfigHolder -> tracker.trackVideoAction(adId, cliUbid, actionType, timeInSeconds)
            else -> Log.w("InAppPIPView", "Unknown tracker type: ${tracker.javaClass.simpleName}")
        }
        pipView.onMuteToggleClickListener?.invoke()
    }
}
