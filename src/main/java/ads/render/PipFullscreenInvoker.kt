package ads.render

import com.ai.osmos.ads.views.InAppPIPView

/**
 * Forwards a fullscreen click to the fullscreen listener; does nothing when none is set.
 */
internal class PipFullscreenInvoker(
    private val pipView: InAppPIPView
) : () -> Unit {
    override fun invoke() {
        // The listener is read on each click, so a listener set after construction still fires.
        pipView.onFullscreenClickListener?.invoke()
    }
}
