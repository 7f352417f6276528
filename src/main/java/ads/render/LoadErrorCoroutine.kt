/*
 * Shows the banner's placeholder when loading or rendering the ad throws.
 */
package ads.render

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

internal class LoadErrorCoroutine(
    private val bannerView: BannerAdView,
    private val context:    Context,
) {
    fun run() = bannerView.showPlaceholder(context)
}
