/*
 * Passes a dismiss on to the close-click listener, if one is set.
 */
package ads.render

import com.ai.osmos.ads.views.InAppPIPView

internal class PipDismissInvoker(
    private val pipView: InAppPIPView
) : () -> Unit {
    override fun invoke() {
        pipView.onCloseClickListener?.invoke()
    }
}
