/*
 * A no-argument factory that builds an AdController from the application context, or the given
 * context when that is null, plus a config holder sharing the carousel view's coroutine scope and
 * config.
 */
package ads.render

import android.content.Context
import com.ai.osmos.ads.views.MultiAdCarouselView
import tracking.AdConfigHolder
import tracking.AdController

class MultiAdTrackerFactory(
    val context: Context,
    val multiAdCarouselView: MultiAdCarouselView
) : () -> AdController {

    override fun invoke(): AdController {
        val appCtx = context.applicationContext ?: context
        val sharedScope = multiAdCarouselView.coroutineScope
        val adConfigHolder =  AdConfigHolder(sharedScope,multiAdCarouselView.config)
        return AdController(appCtx, adConfigHolder, multiAdCarouselView.config)
    }

}
