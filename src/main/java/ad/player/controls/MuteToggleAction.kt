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
    private val owner: PipLoader,
    private val ad: VideoAd,
    private val cliUbid: String
) : () -> Unit {
    override fun invoke() {
        // True means muted, volume 0.
        owner.isMuted = !owner.isMuted
        val eventType = if (owner.isMuted) VideoActionType.MUTE else VideoActionType.UNMUTE
        // If the volume cannot be set, the event is not tracked and the icon is not changed,
        // though isMuted stays flipped.
        try {
            player.volume = if (owner.isMuted) 0f else 1f
        } catch (e: IllegalStateException) {
            // Player may already be released
            val errorException = ApiException(
                errorCode = "ERROR_UNKNOWN",
                errorMessage = "Cannot set volume on released player: ${e.message}",
                e = e
            )
            owner.errorCallback?.onError(
                errorException.errorCode,
                errorException.errorMessage,
                errorException
            )
            return
        }

        val iconName = if (owner.isMuted) "mute" else "unmute"
        // Icons are looked up by name in the host app's drawables; a missing one resolves to id 0.
        owner.muteButton?.setImageResource(
            activity.resources.getIdentifier(iconName, "drawable", activity.packageName)
        )

        // Track action with current video time in whole seconds
        val currentPositionSeconds = (player.currentPosition / 1000).toFloat()
        owner.adTracker.trackVideoAction(ad.uclid, cliUbid, eventType, currentPositionSeconds)
    }
}
