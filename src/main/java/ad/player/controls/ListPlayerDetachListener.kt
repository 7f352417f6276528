package ad.player.controls

import android.view.View
import androidx.media3.ui.PlayerView

/**
 * Ensures that the [PlayerView] is released when it is detached from the window.
 *
 * When the view is re-attached, no action is taken because the player will be
 * recreated when the related list item is bound.
 *
 * @param playerView the bound [PlayerView]
 * @see releasePlayerView
 */
class ListPlayerDetachListener(
        private val adController: AdCarouselController,
        private val playerView: PlayerView
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // No action. The player will be created when the list item
        // is bound to the PlayerView.
    }

    /**
     * Each bind adds a new listener to a new PlayerView, so a release runs for every view that
     * leaves the window.
     */
    override fun onViewDetachedFromWindow(v: View) {
        // Releases the playerView given at construction, not v. The two differ only if this
        // listener is registered on some other view.
        adController.videoController.releasePlayerView(this.playerView)
    }
}
