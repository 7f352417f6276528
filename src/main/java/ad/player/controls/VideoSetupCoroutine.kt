/*
 * Gives a player the ad's media, wires its event listener, view mapping and lifecycle observer,
 * and starts playback.
 */
package ad.player.controls

import android.content.Context
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import ads.error.ErrorType
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import model.VideoAd
import java.lang.ref.WeakReference

internal suspend fun setupVideo(
    player: ExoPlayer,
    manager: VideoAdManager,
    ad: VideoAd,
    cliUbid: String,
    view: PlayerView,
    button: ImageButton?,
    context: Context,
    url: String
) {
    val mediaItem = MediaItem.Builder()
        .setUri(url)
        .build()

    player.setMediaItem(mediaItem)
    player.prepare()

    // A player missing from mutedPlayers plays at full volume. PipLoader marks its players true,
    // so they start at 0.
    val isMuted = manager.mutedPlayers[player] ?: false
    val volume = if (isMuted) 0f else 1f
    try {
        player.volume = volume
    } catch (e: IllegalStateException) {
        manager.reportError(
            "Cannot set initial volume on released player: ${e.message}",
            ErrorType.UNKNOWN,
            e
        )
    }

    manager.removePlayerListener(player)

    val listener = PlayerEventListener(button, manager, ad, cliUbid, view, player)
    player.addListener(listener)
    manager.playerListeners[player] = listener
    // PlayerDetachListener checks this mapping when the view leaves its window.
    manager.playerByView[view] = player
    view.player = player
    player.playWhenReady = true
    // Only lifecycle-aware contexts get an observer. PipLoader passes its activity as the context,
    // so a PIP player gets this observer in addition to its PIPPlayerLifecycleObserver.
    if (context is LifecycleOwner) {
        val contextWeakRef = WeakReference(context)
        val observer = VideoPlayerLifecycleObserver(
            player,
            manager.errorCallback
        )

        (contextWeakRef.get() as? LifecycleOwner)?.lifecycle?.addObserver(observer)

        contextWeakRef.get()?.let {
            manager.lifecycleObservers[player] = observer
        }
    }
}
