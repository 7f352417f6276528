/*
 * Renders a list of independent ad specs, where each row is a FrameLayout that receives, during
 * binding, either an inline video from the controller's video controller or an image from its
 * image loader. Unlike the carousel, each row builds its VideoAd or ImageAd entirely from its own
 * spec, including its own cliUbid. Video rows store their PlayerView for the stop at recycle time.
 * They also register a detach listener that releases the player when the view leaves the window.
 * Taps hand the ad, as a map, to the optional callback and then record a click.
 */
package ad.player.controls

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import model.AdContainerSpec
import model.AdCreative
import model.ImageAd
import model.VideoAd
import ads.util.AdMaps
import kotlin.math.min

/**
 * RecyclerView adapter for rendering a list of [AdContainerSpec] items.
 * Handles binding of both image and video ads, and manages view creation,
 * click interaction, and lifecycle-aware playback.
 *
 * @constructor Creates a new [ListAdapter] with the given context, container items,
 * dimensions, pixel-size flag, and media controller.
 */
class ListAdapter(
        private val adController: AdCarouselController,
        private val context: Context,
        private val items: List<AdContainerSpec>,
        private val maxWidth: Int,
        private val maxHeight: Int,
        private val inPixels: Boolean,
        private val onItemClick:  ((Map<String, Any>)->Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val videoViewType = 1

  /**
   * "video" in any letter case yields view type 1; any other element type yields 0, the image
   * type.
   */
  override fun getItemViewType(position: Int): Int {
      return if (items[position].elements.type.equals("video", true)) videoViewType else 0
  }

  override fun getItemCount(): Int = this.items.size

  /**
   * The frame starts empty; content is added only during binding.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val frame = FrameLayout(context)
      return if (viewType == videoViewType) ListVideoHolder(frame) else ListImageHolder(frame)
  }

    /**
     * Recycling only stops the video player; releasing it on detach is handled separately by the
     * listener added in onBindViewHolder.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is ListVideoHolder -> { adController.videoController.stopPlayer(holder.playerView) }
        }
        super.onViewRecycled(holder)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val curItem = this.items[position]
        // The sizes are clamped and then scaled by density. For example, element height 600 with
        // maxHeight 250 and density 3.0 gives height 250 and pxHeight 750.
        val width = min(curItem.elements.width, this.maxWidth)
        val height = min(curItem.elements.height, this.maxHeight)
        val density = context.resources.displayMetrics.density
        val pxWidth = (width * density).toInt()
        val pxHeight = (height * density).toInt()

        when (holder) {

            is ListVideoHolder -> {
                // Removing the old children keeps a rebound holder from stacking a second creative
                // in its frame.
                holder.frame.removeAllViews()
                // Both creatives in this adapter carry the clamped, unscaled size; the pixel size
                // is used only for layout params.
                val videoAd = VideoAd(
                    clientId = curItem.clientId,
                    au = curItem.au,
                    rank = curItem.rank,
                    clickTrackingUrl = curItem.clickTrackingUrl,
                    impressionTrackingUrl = curItem.impressionTrackingUrl,
                    uclid = curItem.uclid,
                    crt = curItem.crt,
                    elements = AdCreative(
                        curItem.elements.value,
                        height,
                        width,
                        curItem.elements.type,
                        curItem.elements.destinationUrl
                    ),
                    cliUbid = curItem.cliUbid
                )
                // The key is the spec's cliUbid plus the position, the same form the image branch
                // builds from imageAd.cliUbid.
                val videoLayout = this.adController.videoController
                    .createInlineAdLayout(context, videoAd, width, height, "${curItem.cliUbid}-$position")
                // The first child must be a PlayerView, or the cast throws.
                val pv = videoLayout.getChildAt(0) as PlayerView
                holder.playerView = pv
                // Each bind adds a new listener to the freshly created PlayerView; when that view
                // detaches, the listener calls releasePlayerView for it.
                pv.addOnAttachStateChangeListener(ListPlayerDetachListener(this.adController, pv))
                holder.frame.setOnClickListener { v -> onVideoClick( videoAd, this.adController, v) }

                holder.frame.addView(videoLayout, FrameLayout.LayoutParams(pxWidth, pxHeight))
            }

            is ListImageHolder -> {
                holder.frame.removeAllViews()
                val imageAd = ImageAd(
                    clientId = curItem.clientId,
                    au = curItem.au,
                    rank = curItem.rank,
                    clickTrackingUrl = curItem.clickTrackingUrl,
                    impressionTrackingUrl = curItem.impressionTrackingUrl,
                    uclid = curItem.uclid,
                    crt = curItem.crt,
                    elements = AdCreative(
                        curItem.elements.value,
                        height,
                        width,
                        curItem.elements.type,
                        curItem.elements.destinationUrl
                    ),
                    cliUbid = curItem.cliUbid
                )

                val imageView = ImageAdLoader.createImageView(context, width, height, this.inPixels)
                this.adController.imageLoader
                    .loadImageAd(imageAd, imageView, "${imageAd.cliUbid}-$position", true, null)
                holder.frame.setOnClickListener { v -> onImageClick( imageAd, this.adController, v) }
                // The image view is laid out at the density-scaled size.
                holder.frame.addView(imageView, FrameLayout.LayoutParams(pxWidth, pxHeight))
            }
        }
  }

    /**
     * The callback receives the whole ad as one map, with no separate payload or URL. A click is
     * tracked under the ad's own uclid only when its cliUbid is not null.
     */
    private fun onVideoClick(videoAd: VideoAd, adController: AdCarouselController, v: View?) {
        this.onItemClick?.invoke(AdMaps.toAdMap(videoAd))
        videoAd.cliUbid?.let { adController.adTracker.trackClick(videoAd.uclid, it) }
    }

    private fun onImageClick( imageAd: ImageAd, adController: AdCarouselController, v: View?) {
        this.onItemClick?.invoke(AdMaps.toAdMap(imageAd))
        imageAd.cliUbid?.let { adController.adTracker.trackClick(imageAd.uclid, it) }
    }

}
