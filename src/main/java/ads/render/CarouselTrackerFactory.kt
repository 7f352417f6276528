package ads.render

import android.content.Context
import com.ai.osmos.ads.views.CarouselAdView
import tracking.AdConfigHolder
import tracking.AdController

/**
 * Supplies a new AdController each time it is invoked, built from the view's coroutine scope and
 * config.
 */
internal class CarouselTrackerFactory(
    private val context: Context,
    private val adView: CarouselAdView
) : () -> AdController {
    override fun invoke(): AdController {
        val scope = adView.coroutineScope
        val config = adView.config
        val holder = AdConfigHolder(scope, config)
        // Prefers the application context so the controller does not hold the view's context;
        // falls back when it is null.
        return AdController(context.applicationContext ?: context, holder, config)
    }
}
