/*
 * Shows the banner's placeholder when the creative type is neither image nor video.
 */
package ads.render

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

internal class ShowFallbackCoroutine(
    private val bannerView: BannerAdView,
    private val context:    Context,
) {
    fun run() = bannerView.showPlaceholder(context)
}
