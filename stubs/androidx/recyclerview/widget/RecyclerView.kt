// Stand-in for androidx.recyclerview (not served by Maven Central here): binds every item of its adapter in one horizontal row.
package androidx.recyclerview.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

/**
 * Creates and binds a holder for every adapter item (no recycling) when the adapter is set, and
 * lays the items out side by side, each widened by its item decorations' offsets. The layout
 * manager is kept but not consulted. scrollBy moves the row (the children's left edges, as a
 * real RecyclerView does) within its content and tells the scroll listeners.
 */
class RecyclerView(context: Context) : ViewGroup(context) {

    private val holders = ArrayList<ViewHolder>()
    private val decorations = ArrayList<ItemDecoration>()
    private val scrollListeners = ArrayList<OnScrollListener>()
    private var scrollOffset = 0
    private var contentWidth = 0

    var layoutManager: LayoutManager? = null

    var adapter: Adapter<*>? = null
        set(value) {
            field = value
            // Every item is bound at once when the adapter is set; RecyclerView binds only visible
            // items, on layout.
            bindAll()
        }

    @Suppress("UNCHECKED_CAST")
    private fun bindAll() {
        removeAllViews()
        holders.clear()
        scrollOffset = 0
        val adapter = adapter as Adapter<ViewHolder>? ?: return
        for (position in 0 until adapter.getItemCount()) {
            val holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position))
            adapter.onBindViewHolder(holder, position)
            holders.add(holder)
            addView(holder.itemView)
        }
    }

    fun addItemDecoration(decoration: ItemDecoration) {
        decorations.add(decoration)
        requestLayout()
    }

    fun addOnScrollListener(listener: OnScrollListener) {
        scrollListeners.add(listener)
    }

    /** The adapter position of an item view of this list, or NO_POSITION. */
    fun getChildAdapterPosition(child: View): Int = holders.indexOfFirst { it.itemView === child }

    /**
     * Gives a holder for any bound position, even off screen; RecyclerView gives null for ones not
     * laid out.
     */
    fun findViewHolderForAdapterPosition(position: Int): ViewHolder? = holders.getOrNull(position)

    private fun offsetsOf(child: View): Rect {
        val state = State(adapter?.getItemCount() ?: 0)
        val total = Rect()
        val one = Rect()
        for (decoration in decorations) {
            one.setEmpty()
            decoration.getItemOffsets(one, child, this, state)
            total.left += one.left
            total.top += one.top
            total.right += one.right
            total.bottom += one.bottom
        }
        return total
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        var rowWidth = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, unbounded, heightMeasureSpec)
            val offsets = offsetsOf(child)
            rowWidth += offsets.left + child.measuredWidth + offsets.right
            rowHeight = max(rowHeight, offsets.top + child.measuredHeight + offsets.bottom)
        }
        setMeasuredDimension(
            resolveSize(rowWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val offsets = offsetsOf(child)
            val left = x + offsets.left
            val top = paddingTop + offsets.top
            child.layout(left - scrollOffset, top, left - scrollOffset + child.measuredWidth, top + child.measuredHeight)
            x = left + child.measuredWidth + offsets.right
        }
        contentWidth = x + paddingRight
    }

    /** Moves the row by x pixels, as far as its content reaches; y is ignored (one row). */
    override fun scrollBy(x: Int, y: Int) {
        val newOffset = (scrollOffset + x).coerceIn(0, max(0, contentWidth - width))
        val dx = newOffset - scrollOffset
        if (dx == 0) return
        scrollOffset = newOffset
        for (i in 0 until childCount) getChildAt(i).offsetLeftAndRight(-dx)
        invalidate()
        scrollListeners.toList().forEach { it.onScrolled(this, dx, 0) }
    }

    abstract class Adapter<VH : ViewHolder> {
        abstract fun getItemCount(): Int
        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)
        open fun getItemViewType(position: Int): Int = 0
        /** Never called: the stand-in does not recycle. */
        open fun onViewRecycled(holder: VH) {}
    }

    abstract class ViewHolder(val itemView: View)

    abstract class ItemDecoration {
        open fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {}
    }

    class State(val itemCount: Int)

    abstract class OnScrollListener {
        open fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}
    }

    abstract class LayoutManager

    companion object {
        const val NO_POSITION = -1
    }
}
