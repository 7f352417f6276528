/*
 * Running execute only puts the placeholder into the interstitial view, with no other effect.
 */
package ads.render

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView

internal class InterstitialPresentTask(
    private val interstitialView: InterstitialAdView,
    private val context: Context
) {
    suspend fun execute() {
        interstitialView.showPlaceholder(context)
    }
}
