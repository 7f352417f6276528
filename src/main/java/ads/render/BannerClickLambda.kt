package ads.render

import model.ImageAd
import ads.util.AdMaps
import com.ai.osmos.ads.views.BannerAdView

/** Click listener for image ads rendered inside a BannerAdView. */
internal class BannerClickLambda(
    private val bannerView: BannerAdView,
    private val loadedAd:   ImageAd,
) : (Map<*, *>) -> Unit {
    override fun invoke(map: Map<*, *>) {
        // The incoming click map is ignored; the listener always receives the map built from the
        // ad this instance was created with.
        bannerView.adClickedListener?.invoke(AdMaps.toAdMap(loadedAd))
    }
}
