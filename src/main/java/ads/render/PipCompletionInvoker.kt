package ads.render

import com.ai.osmos.ads.views.InAppPIPView

/**
 * Forwards completion to the fullscreen listener; does nothing when none is set.
 */
internal class PipCompletionInvoker(
    private val pipView: InAppPIPView
) : () -> Unit {
    override fun invoke() {
        pipView.onFullscreenClickListener?.invoke()
    }
}
