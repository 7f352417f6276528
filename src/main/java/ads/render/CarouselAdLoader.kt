/*
 * Renders a carousel ad, read from the map entry "ad", into a CarouselAdView. load checks that
 * RecyclerView is on the classpath and that the entry is an Ad whose crt has the carousel prefix.
 * It then builds, on the Main thread, a FrameLayout holding a horizontal RecyclerView fed by a
 * CarouselAdapter. The view's controller is shared state: the loader sets its isSingleCard and
 * recyclerView before asking it for indicator dots and a scroll listener. Every failed check and
 * any thrown Exception show the placeholder instead.
 */
package ads.render

import ad.player.controls.AdCarouselController
import ad.player.controls.CarouselAdapter
import ad.player.controls.SpacingItemDecoration
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.CarouselAdView
import model.Ad
import model.CarouselAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CarouselAdLoader(
    private val adView: CarouselAdView,
    private val map: Map<String, Any?>,
    private val context: Context
) {
    suspend fun load() {
        try {
            // Looking the class up by name lets a host without RecyclerView fall back to the
            // placeholder.
            val hasRecyclerView = try {
                Class.forName("androidx.recyclerview.widget.RecyclerView")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
            if (!hasRecyclerView) {
                adView.showPlaceholder(context)
                return
            }
            val ad = map["ad"] as? Ad ?: run {
                adView.showPlaceholder(context)
                return
            }
            val cliUbid = ad.cliUbid ?: ""
            if (!ad.crt.startsWith("osmos_sdk/carousel/v1/")) {
                adView.showPlaceholder(context)
                return
            }
            // Views are created and attached here, so this block runs on the Main dispatcher, and
            // its return@withContext leaves only this block.
            withContext(Dispatchers.Main) {
                // The crt prefix check does not prove the concrete type, so an Ad that is not a
                // CarouselAd still ends in the placeholder.
                val carouselAd = ad as? CarouselAd
                if (carouselAd == null) {
                    adView.showPlaceholder(context)
                    return@withContext
                }
                val ctrl = adView.controller
                val items = carouselAd.elements.carouselCards
                val displayConfig = AdCarouselController.computeDisplaySize(context, adView.widthOverride, adView.heightOverride, true, carouselAd, null)
                val container = FrameLayout(context)
                val recycler = RecyclerView(context)
                val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                recycler.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    displayConfig.layoutHeight
                )
                recycler.layoutManager = layoutManager
                // isSingleCard is set before the adapter and scroll listener are built, because
                // attachScrollListener receives its value.
                ctrl.isSingleCard = true
                val adapterForRecycler = CarouselAdapter(
                    adController = ctrl,
                    context = context,
                    items = items,
                    carouselAd = carouselAd,
                    cliUbid = cliUbid,
                    maxWidth = displayConfig.maxWidth,
                    maxHeight = displayConfig.maxHeight,
                    inPixels = displayConfig.inPixels,
                    onItemClick = adView.itemClickedListener
                )
                recycler.adapter = adapterForRecycler
                // The controller's recyclerView is read back when the view is added to the
                // container and when the scroll listener is attached, so it must be assigned
                // first.
                ctrl.recyclerView = recycler
                val density = context.resources.displayMetrics.density
                // This is a 10 dp gap turned into pixels and truncated; for example, density 2.75
                // gives 27.5, which is stored as 27.
                val spacingPx = (10 * density).toInt()
                val spacingDecoration = SpacingItemDecoration(spacingPx)
                recycler.addItemDecoration(spacingDecoration)
                container.addView(ctrl.recyclerView)
                ctrl.buildIndicatorDots(context, container, null, items)
                ctrl.attachScrollListener(ctrl.isSingleCard, ctrl.recyclerView)
                adView.addView(container)
            }
        } catch (e: Exception) {
            adView.showPlaceholder(context)
        }
    }
}
