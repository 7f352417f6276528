/*
 * Shows the banner's placeholder, used when the load params carry no ad.
 */
package ads.render

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

internal class HideAdCoroutine(
    private val bannerView: BannerAdView,
    private val context:    Context,
) {
    fun run() = bannerView.showPlaceholder(context)
}
