/*
 * Reports whether a view is shown and at least half of its area is on screen.
 */
package ads.util

import android.graphics.Rect
import android.view.View

/** Simple viewability utility */
object ViewUtils {
    fun isMostlyVisible(view: View): Boolean {
        if (!view.isShown) return false
        val rect = Rect()
        if (view.getGlobalVisibleRect(rect)) {
            val visibleArea = rect.width() * rect.height()
            val totalArea = view.width * view.height
            // Example: a 100x200 view with 100x100 visible gives 10000 >= 10000, so true.
            if (visibleArea >= totalArea * 0.5) return true
        }
        return false
    }
}
