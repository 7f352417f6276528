package ad.player.controls

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import ads.error.ErrorType
import model.VideoAd
import ads.util.ViewUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ProgressTracker(
    private val videoAd: VideoAd,
    private val manager: VideoAdManager,
    private val player: ExoPlayer,
    private val playerView: PlayerView,
    private val cliUbid: String
) {
    suspend fun track(scope: CoroutineScope) {
        // Seconds between progress reports; the first report is sent at position 0.
        val interval = videoAd.elements.videoProgressSec ?: 3
        // Starting at minus one interval makes the first check pass at second 0; with interval 3
        // reports go out at 0, 3, 6 and so on.
        var lastReportedSecond = -interval
        try {
            // Stops once the manager no longer holds this player, so a released player is not
            // polled again.
            while (scope.isActive && manager.players.contains(player)) {
                // Time spent paused or mostly off screen is never reported, and the next report
                // waits for the position to catch up.
                if (player.isPlaying && ViewUtils.isMostlyVisible(playerView)) {
                    val position = player.currentPosition
                    // Integer division drops the fraction, so 2999 ms counts as second 2.
                    val second = (position / 1000).toInt()
                    // A forward seek past several intervals gives one report, not one per skipped
                    // interval.
                    if (second >= lastReportedSecond + interval) {
                        val duration = player.duration

                        manager.adTracker.trackProgress(
                            videoAd.uclid,
                            cliUbid,
                            (position / 1000).toFloat(),
                            (duration / 1000).toFloat()
                        )
                        lastReportedSecond = second
                    }
                }
                delay(1000)
            }
        } catch (e: CancellationException) {
            // A cancelled tracker (the player turned READY again, or the view went away) is not
            // an error.
            throw e
        } catch (e: Exception) {
            // Any other exception ends tracking for good; it is reported once and the loop does not
            // restart.
            manager.reportError("Progress tracking stopped: ${e.message}", ErrorType.UNKNOWN, e)
        }
    }
}
