// Stand-in for androidx.recyclerview's LinearLayoutManager (not served by Maven Central here): the stand-in RecyclerView always lays out one horizontal row.
package androidx.recyclerview.widget

import android.content.Context

class LinearLayoutManager(context: Context, val orientation: Int, val reverseLayout: Boolean) : RecyclerView.LayoutManager() {
    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
    }
}
