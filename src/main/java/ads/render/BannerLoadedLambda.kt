package ads.render

import model.ImageAd
import com.ai.osmos.ads.views.BannerAdView

/** Forwards the load event of an image ad shown in a BannerAdView to its onViewLoadListener. */
internal class BannerLoadedLambda(private val bannerView: BannerAdView) :
    (ImageAd, String) -> Unit {
    /**
     * Does nothing when no onViewLoadListener is set.
     */
    override fun invoke(loadedAd: ImageAd, cliUbid: String) {
        bannerView.onViewLoadListener?.invoke(loadedAd, cliUbid)
    }
}
