package ad.player.controls

import android.view.View

/**
 * Moves the player back into the inline [InAppPIPView] and hides the fullscreen container.
 */
internal class ReturnToInlineAction(private val owner: PipLoader) : () -> Unit {
    override fun invoke() {
        val container = owner.container
        // The view is detached from the fullscreen container before being handed back to the
        // inline view, which would otherwise see it still parented.
        container?.removeView(owner.videoView)

        val pip = owner.pipView
        pip?.setVideoView(owner.videoView)

        container?.visibility = View.GONE
        pip?.visibility = View.VISIBLE
    }
}
