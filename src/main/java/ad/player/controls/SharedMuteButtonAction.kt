/*
 * A click action that toggles mute through the manager. It reads manager.mButton at click time
 * rather than holding a button of its own.
 */
package ad.player.controls

import androidx.media3.exoplayer.ExoPlayer
import model.VideoAd

class SharedMuteButtonAction(
    private val manager: VideoAdManager,
    private val ad: VideoAd,
    private val cliUbid: String,
    private val player: ExoPlayer
) : () -> Unit {
    override fun invoke() {
        manager.toggleMute(manager.mButton, ad, cliUbid, player)
    }
}
