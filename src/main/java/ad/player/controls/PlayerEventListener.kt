/*
 * Handles one player's events for one view. READY starts progress tracking, ENDED reports final
 * progress and loops the video, and playback errors become a message and an error type sent to
 * manager.reportError.
 */
package ad.player.controls

import ads.error.ErrorType
import ads.util.ViewUtils
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import model.VideoAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerEventListener(
    val button: ImageButton?,
    val manager: VideoAdManager,
    val ad: VideoAd,
    val cliUbid: String,
    val view: PlayerView,
    val player: ExoPlayer
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // READY fires again after the loop seek in ENDED and after buffering. Each time, the
            // view's previous job is cancelled and replaced; the first such job is the load job.
            // So one progress tracker runs per view.
            ExoPlayer.STATE_READY -> {
                Log.d("VideoProgress", "Progress: Start")
                button?.visibility = View.VISIBLE
                val progressJob = manager.coroutineScope.launch(Dispatchers.Main) {
                    ProgressTracker(ad, manager, player, view, cliUbid).track(this)
                }
                manager.playbackJobs.remove(view)?.cancel()
                manager.playbackJobs[view] = progressJob
            }
            ExoPlayer.STATE_ENDED -> {
                // Final progress is sent only while the view is mostly on screen, and in whole
                // seconds: 15432 ms becomes 15.0 because integer division happens before toFloat.
                if (ViewUtils.isMostlyVisible(view)) {
                    val position = player.currentPosition
                    val duration = player.duration
                    Log.d("VideoProgress", "Progress: End ")
                    manager.adTracker.trackProgress(ad.uclid, cliUbid, (position / 1000).toFloat(), (duration / 1000).toFloat())
                }
                // The ad loops: it rewinds and keeps playing whether or not progress was reported.
                player.seekTo(0)
                player.playWhenReady = true
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val errorMessage = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "Network connection failed while loading video"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Network connection timeout while loading video"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "Video file is corrupted or malformed"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "Video manifest is corrupted or malformed"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "Video decoder initialization failed"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "Audio track initialization failed"
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> "DRM system error"
            else -> "Video playback error: ${error.message}"
        }
        // Decoder, audio and DRM failures get their own messages above but still map to UNKNOWN
        // here.
        val errorType = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> ErrorType.NETWORK_FAILURE

            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> ErrorType.UNSUPPORTED_VIDEO_FORMAT

            else -> ErrorType.UNKNOWN
        }
        manager.reportError(
            errorMessage,
            errorType,
            error
        )
    }
}
