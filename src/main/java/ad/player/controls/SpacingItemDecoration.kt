/*
 * Gives carousel items horizontal insets, full spacing at the outer edges and half spacing between
 * neighbours.
 */
package ad.player.controls

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Adds horizontal spacing around carousel items. */
class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect, view: View,
        parent: RecyclerView, state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        // With spacing 16, the first item gets left 16 and right 8, and a middle item gets 8 and
        // 8, so neighbours sit 16 apart.
        outRect.left = if (position == 0) spacing else spacing / 2
        outRect.right = if (position == state.itemCount - 1) spacing else spacing / 2
    }
}
