/*
 * Builds an AdController for a PIPAdView when invoked, wrapping the view's coroutine scope and
 * config in an AdConfigHolder and using the activity's application context when it is non-null,
 * else the activity itself.
 */
package ads.render

import tracking.AdConfigHolder
import tracking.AdController
import android.app.Activity
import android.content.Context
import com.ai.osmos.ads.views.PIPAdView

internal class PipTrackerFactory(
    private val activity: Activity,
    private val pipView: PIPAdView,
) : () -> AdController {
    override fun invoke(): AdController {
        val cfgHolder = AdConfigHolder(
            coroutineScope = pipView.coroutineScope,
            config         = pipView.config,
        )
        return if (activity.applicationContext != null) {
            AdController(activity.applicationContext, cfgHolder, pipView.config)
        } else {
            AdController(activity, cfgHolder, pipView.config)
        }
    }
}
