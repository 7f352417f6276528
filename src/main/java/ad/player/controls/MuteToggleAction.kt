package ad.player.controls

import ads.error.ApiException
import model.VideoAd
import android.app.Activity
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.events.VideoActionType

/**
 * Action triggered by toggling the mute button
 */
internal class MuteToggleAction(
    private val activity: Activity,
    private val player: ExoPlayer,
    private val videoState: PipLoader,
    private val ad: VideoAd,
    private val cliUbid: String
) : () -> Unit {
    override fun invoke() {
        // autoPlay doubles as the mute flag here: true means muted, volume 0.
        videoState.autoPlay = !videoState.autoPlay
        val eventType = if (videoState.autoPlay) VideoActionType.MUTE else VideoActionType.UNMUTE
        // If the volume cannot be set, the event is not tracked and the icon is not changed,
        // though autoPlay stays flipped.
        try {
            player.volume = if (videoState.autoPlay) 0f else 1f
        } catch (e: IllegalStateException) {
            // Player may already be released
            val errorException = ApiException(
                errorCode = "ERROR_UNKNOWN",
                errorMessage = "Cannot set volume on released player: ${e.message}",
                e = e
            )
            videoState.errorCallback?.onError(
                errorException.errorCode,
                errorException.errorMessage,
                errorException
            )
            return
        }

        val iconName = if (videoState.autoPlay) "mute" else "unmute"
        // Icons are looked up by name in the host app's drawables; a missing one resolves to id 0.
        videoState.muteButton?.setImageResource(
            activity.resources.getIdentifier(iconName, "drawable", activity.packageName)
        )

        // Track action with current video time in whole seconds
        val currentPositionSeconds = (player.currentPosition / 1000).toFloat()
        videoState.adTracker.trackVideoAction(ad.uclid, cliUbid, eventType, currentPositionSeconds)
    }
}
