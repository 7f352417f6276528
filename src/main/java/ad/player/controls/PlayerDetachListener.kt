/*
 * Acts as a fallback cleanup when a PlayerView leaves its window. Under the manager's viewLock, if
 * the view still maps to a player the manager tracks, stopPlayer is called for the view. The event
 * is then reported as an UNKNOWN error, which the message describes as a fallback after manual
 * cleanup failed.
 */
package ad.player.controls

import ads.error.ErrorType
import android.view.View
import androidx.media3.ui.PlayerView

class PlayerDetachListener(
    val manager: VideoAdManager,
    val view: PlayerView
): View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) {
        synchronized(manager.viewLock) {
            manager.playerByView[view]?.let { player ->
                if (manager.players.contains(player)) {
                    if (manager.playerByView.containsKey(view)) {
                        manager.stopPlayer(view)
                        manager.reportError(
                            "Auto-cleanup fallback executed - manual cleanup failed for PlayerView",
                            ErrorType.UNKNOWN,
                            null
                        )
                    }
                }
            }
        }
    }
}
