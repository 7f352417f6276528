package tracking

import com.ai.osmos.core.SdkConfig
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds a view's coroutine scope and config. Its track calls send at once in that scope, without
 * the workers' retries.
 */
class AdConfigHolder(val coroutineScope: CoroutineScope, val config: SdkConfig) {

    fun trackClick(uclid: String, cliUbid: String) {
        // Each call builds its own EventTrackingClient and passes no trackingParams or
        // errorCallback. The send is cancelled if coroutineScope is cancelled first.
        coroutineScope.launch {
            EventTrackingClient(config).registerAdClickEvent(cliUbid, uclid, null, null)
        }
    }

    fun trackVideoAction(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) {
        coroutineScope.launch {
            EventTrackingClient(config).registerVideoActionEvent(cliUbid, uclid, videoViewSec, actionType, null, null)
        }
    }
}
