/*
 * Loads a video ad's URL into a player from a coroutine, and sends failures to the manager.
 */
package ad.player.controls

import android.content.Context
import android.widget.ImageButton
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import ads.error.ErrorType
import model.VideoAd
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadVideo(
    ad: VideoAd,
    manager: VideoAdManager,
    player: ExoPlayer,
    cliUbid: String,
    view: PlayerView,
    button: ImageButton?,
    context: Context
) {
    try {
        val url = ad.elements.value
        // setupVideo calls ExoPlayer and view methods, so it runs on Main, even though this
        // function is launched on IO.
        withContext(Dispatchers.Main) {
            setupVideo(player, manager, ad, cliUbid, view, button, context, url)
        }
    } catch (e: CancellationException) {
        // A cancelled load (the player turned READY, or the view was released) is not an error.
        throw e
    } catch (e: Exception) {
        // Other failures are reported and swallowed, so the launching job completes normally.
        manager.reportError(
            "Error loading video: ${e.message}",
            ErrorType.UNKNOWN,
            e
        )
    }
}
