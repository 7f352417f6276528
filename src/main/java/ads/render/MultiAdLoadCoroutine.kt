/*
 * Builds a horizontally scrolling list of ads inside a MultiAdCarouselView from the "ad" entry of
 * the map. It falls back to the view's placeholder when RecyclerView is absent, when the entry is
 * not a list, or when an exception is thrown. View work runs on the main dispatcher, where a
 * display size is computed from the view's width and height and the first ad. A RecyclerView with
 * a ListAdapter and a spacing decoration is stored on the view's controller. It is then wrapped in
 * a FrameLayout with indicator dots and a scroll listener and added to the view.
 */
package ads.render

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.MultiAdCarouselView
import ad.player.controls.AdCarouselController
import ad.player.controls.ListAdapter
import ad.player.controls.SpacingItemDecoration
import model.AdContainerSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun multiAdLoadCoroutine(
    v: MultiAdCarouselView,
    map:Map<String,Any?>,
    context: Context
){
    try {
        // A reflection lookup gives false instead of throwing when RecyclerView is not on the
        // classpath, so the placeholder is shown instead.
        val hasRecycler = try {
            Class.forName("androidx.recyclerview.widget.RecyclerView")
            true
        } catch (_: ClassNotFoundException) {
            false
        }
        if (hasRecycler) {
            val adsAny = map["ad"] as? List<*>
            if (adsAny != null) {
                withContext(Dispatchers.Main) {
                    val controller =v.controller
                    val outerLayoutWidth = v.adWidth
                    val outerLayoutHeight =  v.adHeight
                    val listener =  v.adClickedListener

                    val container = FrameLayout(context)
                    val ads = adsAny as List<AdContainerSpec>
                    val first = ads.firstOrNull()
                    // Size is derived from the first ad only; with an empty list, first is null
                    // and is passed on as is.
                    val size = AdCarouselController.computeDisplaySize(context, outerLayoutWidth, outerLayoutHeight, false, null, first)

                    RecyclerView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size.layoutHeight)
                        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        // A list of ads is not a single-card carousel; the flag is set before the
                        // adapter and scroll listener are wired, then passed to attachScrollListener.
                        controller.isSingleCard = false
                        adapter = ListAdapter(
                            controller,
                            context,
                            ads,
                            size.maxWidth,
                            size.maxHeight,
                            size.inPixels,
                            listener,
                        )
                        controller.multiRecyclerView = this
                        // This is 10 dp converted to pixels and truncated; for example, a density
                        // of 2.75 gives 27.5, stored as 27.
                        val spacingPx = (10 * context.resources.displayMetrics.density).toInt()
                        addItemDecoration(SpacingItemDecoration(spacingPx))
                    }
                    // This reads the RecyclerView stored on the controller inside the apply block
                    // above, so it must come after that block.
                    container.addView(controller.multiRecyclerView)
                    controller.buildIndicatorDots(context, container, ads, null)
                    controller.attachScrollListener( controller.isSingleCard, controller.multiRecyclerView)
                    v.addView(container)
                }
            } else {
                v.showPlaceholder(context)
            }
        } else {
            // RecyclerView not available: show the placeholder
            v.showPlaceholder(context)

        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            v.showPlaceholder(context)
        }
    }
}
