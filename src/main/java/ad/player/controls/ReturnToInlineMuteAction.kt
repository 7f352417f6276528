package ad.player.controls

import android.view.View
import ads.error.ApiException

/**
 * Moves the player back into the inline [InAppPIPView], applies the current mute state
 * to it and hides the fullscreen container.
 */
internal class ReturnToInlineMuteAction(private val owner: PipLoader) : () -> Unit {
    /**
     * Like ReturnToInlineAction, but also syncs the inline mute flag, icon and volume with isMuted.
     */
    override fun invoke() {
        val container = owner.container
        container?.removeView(owner.videoView)

        val pip = owner.pipView
        pip?.setVideoView(owner.videoView)

        if (pip != null) {
            pip.isMuted = owner.isMuted
            pip.muteButton?.setImageResource(
                pip.context.resources.getIdentifier(
                    if (owner.isMuted) "mute" else "unmute",
                    "drawable",
                    pip.context.packageName
                )
            )
            try {
                // Setting volume on a released player throws; the error is reported through the
                // inline view's callback instead of propagating.
                pip.player.volume = if (owner.isMuted) 0f else 1f
            } catch (e: IllegalStateException) {
                val adError = ApiException(
                    "ERROR_UNKNOWN",
                    "Cannot update mute state on released player: ${e.message}",
                    e
                )
                pip.errorCallback?.onError(
                    adError.errorCode,
                    adError.errorMessage,
                    adError
                )
            }
        }
        // Visibility is switched only after the video view has been moved back.
        container?.visibility = View.GONE
        pip?.visibility = View.VISIBLE
    }
}
