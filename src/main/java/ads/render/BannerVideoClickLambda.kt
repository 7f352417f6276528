package ads.render

import model.VideoAd
import ads.util.AdMaps
import com.ai.osmos.ads.views.BannerAdView

/** Click listener for video ads rendered inside a BannerAdView. */
internal class BannerVideoClickLambda(
    private val bannerView: BannerAdView,
    private val videoAd:    VideoAd,
) : (Any) -> Unit {
    /**
     * The safe call skips evaluating its argument, so AdMaps.toAdMap runs on each click only when
     * a listener is set.
     */
    override fun invoke(map: Any) {
        // The incoming click map is ignored; the listener always receives the map built from this
        // video ad, and nothing happens without a listener.
        bannerView.adClickedListener?.invoke(AdMaps.toAdMap(videoAd))
    }
}
