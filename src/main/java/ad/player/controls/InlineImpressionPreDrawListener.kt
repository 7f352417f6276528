package ad.player.controls

import ads.util.ViewUtils
import android.view.ViewTreeObserver
import androidx.media3.ui.PlayerView
import model.VideoAd

/**
 * ViewTreeObserver.OnPreDrawListener that tracks the impression of an inline video when its view
 * becomes mostly visible
 */
internal class InlineImpressionPreDrawListener(
    private val playerView: PlayerView,
    private val manager: VideoAdManager,
    private val videoAd: VideoAd,
    private val cliUbid: String
) : ViewTreeObserver.OnPreDrawListener {
    /**
     * Runs before every frame until the view is mostly visible, so the impression is tracked at
     * most once per binding; returning true never cancels the draw.
     */
    override fun onPreDraw(): Boolean {
        if (ViewUtils.isMostlyVisible(playerView)) {
            manager.adTracker.trackImpression(videoAd.uclid, cliUbid)
            // Removing inside the callback stops further impressions for this view.
            playerView.viewTreeObserver.removeOnPreDrawListener(this)
        }
        return true
    }
}
