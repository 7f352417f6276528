/*
 * Builds an AdController for a BaseAdView when invoked, wrapping the view's coroutine scope and
 * config in an AdConfigHolder and using the application context when it is non-null, else the
 * given context.
 */
package ads.render

import tracking.AdConfigHolder
import tracking.AdController
import android.content.Context
import com.ai.osmos.ads.views.BaseAdView

internal class AdTrackerFactory(
    private val context: Context,
    private val view:    BaseAdView,
) : () -> AdController {
    override fun invoke(): AdController {
        val cfgHolder = AdConfigHolder(
            coroutineScope = view.coroutineScope,
            config         = view.config,
        )
        return if (context.applicationContext != null) {
            AdController(context.applicationContext, cfgHolder, view.config)
        } else {
            AdController(context, cfgHolder, view.config)
        }
    }
}
