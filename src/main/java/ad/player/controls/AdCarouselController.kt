/*
 * Tracks which card of a horizontal ad carousel sits nearest the list's center and keeps video
 * playback and indicator dots in step with it. attachScrollListener registers an AdScrollListener
 * on a list and posts a first call to updateCenteredItem. That method pauses the video of the card
 * leaving the center, recolors the dots made by buildIndicatorDots and starts the new card through
 * playHolderAt. Both lists share currentPosition and dotsLayout, and the flag passed to each call
 * picks the list and holder type. The companion sizes either layout from the requested and
 * ad-supplied dimensions.
 */
package ad.player.controls

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import model.AdContainerSpec
import model.CarouselAd
import model.CarouselCard
import tracking.AdTracker
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.min

class AdCarouselController(coroutineScope: CoroutineScope, internal val adTracker: AdTracker) {

  /**
   * Both helpers share this controller's coroutine scope and tracker.
   */
  internal val imageLoader = ImageAdLoader(coroutineScope, adTracker)
  internal val videoController = VideoAdManager(coroutineScope, adTracker)

  /**
   * Must be assigned before updateCenteredItem runs with the matching flag: recyclerView serves
   * the single-card case, multiRecyclerView the multi-ad case.
   */
  lateinit var recyclerView: RecyclerView
  lateinit var multiRecyclerView: RecyclerView
  private var dotsLayout: LinearLayout? = null

  /**
   * Adapter position of the centered card; -1 means none yet, so the first centering with any
   * child counts as a change.
   */
  private var currentPosition = -1
  var isSingleCard: Boolean = false


  fun attachScrollListener(isSingleCard: Boolean, recyclerView: RecyclerView) =
    recyclerView.addOnScrollListener(AdScrollListener(this, isSingleCard)).also {
      // Deferred with post so the first measurement runs after this call, letting the carousel
      // pick and play its starting card without waiting for a scroll.
      recyclerView.post { updateCenteredItem(isSingleCard) }
    }

  fun updateCenteredItem(isSingleCard: Boolean) {
    val rv = if (isSingleCard) recyclerView else multiRecyclerView
    val center = rv.width / 2

    var nearest = Int.MAX_VALUE
    var target = -1

    // Keeps the child whose midpoint is closest to the list's midpoint; ties go to the earlier
    // child because the test is strict. Example: width 1000 gives center 500, and a child at left
    // 100, width 400 (distance 200) beats one at left 550, width 400 (distance 250).
    for (i in 0 until rv.childCount) {
      if (rv.childCount == 0) return
      val child = rv.getChildAt(i)
      val distance = abs(child.left + child.width / 2 - center)
      if (distance < nearest) {
        nearest = distance
        target = rv.getChildAdapterPosition(child)
      }
    }

    // Unchanged centering does nothing, so repeated scroll events don't restart playback; with no
    // children target stays -1.
    if (target != currentPosition) {
      val oldPos = currentPosition
      // Looked up before currentPosition changes; a holder scrolled away or of the other type
      // skips the pause.
      val holder = rv.findViewHolderForAdapterPosition(oldPos)
      if (isSingleCard && holder is CarouselVideoHolder) {
        holder.playerView.player?.playWhenReady = false
      } else if (!isSingleCard && holder is ListVideoHolder) {
        holder.playerView.player?.playWhenReady = false
      }

      currentPosition = target
      // Dot index is compared with the adapter position, so dots match cards only when one dot was
      // built per adapter item.
      dotsLayout?.let { layout ->
        for (i in 0 until layout.childCount) {
          (layout.getChildAt(i) as? TextView)?.apply {
            setTextColor(if (i == currentPosition) Color.WHITE else Color.GRAY)
          }
        }
      }

      playHolderAt(rv, currentPosition, isSingleCard)
    }
  }

  /**
   * Starts exclusive playback of the video at pos; non-video holders are ignored.
   */
  fun playHolderAt(rv: RecyclerView, pos: Int, isSingleCard: Boolean) {
    // Null when the position has no bound view, and then neither branch matches and nothing plays.
    val holder = rv.findViewHolderForAdapterPosition(pos)

    if (isSingleCard) {
      when (holder) {
        is CarouselVideoHolder -> {
          holder.frame.post {
            videoController.playExclusive(holder.playerView)
          }
        }
      }
    } else {
      when (holder) {
        is ListVideoHolder -> {
          holder.frame.post {
            videoController.playExclusive(holder.playerView)
          }
        }
      }
    }
  }

  fun buildIndicatorDots(
    context: Context,
    container: FrameLayout,
    cards: List<*>?,
    cardList: ArrayList<CarouselCard>?
  ) {
    val dots = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // Layout params take pixels, so this is 16 px at any density.
        bottomMargin = 16
      }
    }
    dotsLayout = dots

    (cards ?: cardList)?.forEach {
      dotsLayout?.addView(TextView(context).apply {
        text = "•"
        textSize = 20f
        setTextColor(Color.GRAY)
      })
    }
    container.addView(dotsLayout)
  }

  companion object {


    fun computeDisplaySize(
      context: Context,
      width: Int?,
      height: Int?,
      isCarousel: Boolean,
      carousel: CarouselAd?,
      multi: AdContainerSpec?
    ): CarouselConfig {
      // Caps are 80% of the physical screen in pixels, read from system resources rather than the
      // context.
      val maxWidth = (Resources.getSystem().displayMetrics.widthPixels.toFloat()*0.8f).toInt()
      val maxHeight = (Resources.getSystem().displayMetrics.heightPixels.toFloat()*0.8f).toInt()
      val imageWidth: Int
      val imageHeight: Int

      if (isCarousel) {
        // Only the first card's media sets the carousel size; missing values fall back to the
        // caps.
        val firstAd = carousel?.elements?.carouselCards?.firstOrNull()?.media
        imageWidth = firstAd?.width ?: maxWidth
        imageHeight = firstAd?.height ?: maxHeight
      } else {
        imageWidth = multi?.elements?.width ?: maxWidth
        imageHeight = multi?.elements?.height ?: maxHeight
      }

      // Example, 1080x1920 screen (caps 864 and 1536) at density 2.75: width 300, height 250 scale
      // to 825x687; width 1000, height 250 give 864x250 unscaled with the last flag true.
      val minWidth = min(width ?: maxWidth, maxWidth)
      // A missing height falls back to the ad's image height, not to the cap as width does.
      val minHeight = min(height ?: imageHeight, maxHeight)
      // When both sizes are given and one exceeds the cap, the capped pixel value is used as is, as
      // is the pixel fallback for a missing width; otherwise the value is treated as dp and scaled
      // by density.
      val finalWidth = if (width == null || height != null && (width > maxWidth || height > maxHeight)) {
        minWidth
      } else (minWidth * context.resources.displayMetrics.density).toInt()
      val finalHeight = if (width != null && height != null && (width > maxWidth || height > maxHeight)) {
        minHeight
      } else (minHeight * context.resources.displayMetrics.density).toInt()

      // Passes display size, the ad's image size, the capped size before scaling, and whether the
      // unscaled pixel path was taken.
      return CarouselConfig(
        finalWidth, finalHeight,
        imageWidth, imageHeight,
          minWidth, minHeight,
        (width != null && height != null && (width > maxWidth || height > maxHeight))
      )
    }
  }





}
