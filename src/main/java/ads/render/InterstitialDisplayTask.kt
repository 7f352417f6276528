/*
 * Shows the interstitial view's placeholder when executed and does nothing more.
 */
package ads.render

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView

internal class InterstitialDisplayTask(
    private val interstitialView: InterstitialAdView,
    private val context: Context
) {
    suspend fun execute() {
        interstitialView.showPlaceholder(context)
    }
}
