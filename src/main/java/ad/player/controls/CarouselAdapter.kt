/*
 * Binds the cards of one carousel ad into RecyclerView rows. Each row is a bare FrameLayout that
 * is filled during binding, either with an inline video layout from the controller's video
 * controller or with an image view loaded by its image loader. Each card becomes its own VideoAd
 * or ImageAd, which copies the carousel's shared identifiers and tracking URLs and takes the
 * card's own media and destination. Video holders keep their PlayerView so recycling can stop that
 * player. Taps go first to the optional callback and then to click tracking.
 */
package ad.player.controls

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import model.AdCreative
import model.CarouselAd
import model.CarouselCard
import model.ImageAd
import model.VideoAd
import ads.util.AdMaps
import kotlin.math.min

/** RecyclerView adapter binding ad items into image or video views. */
class CarouselAdapter(
    private val adController: AdCarouselController,
    private val context: Context,
    private val items: ArrayList<CarouselCard>,
    private val carouselAd: CarouselAd,
    private val cliUbid: String,
    private val maxWidth: Int,
    private val maxHeight: Int,
    private val inPixels: Boolean,
    private val onItemClick:  ((Map<String, Any>, Map<String, Any>, String)->Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for cards whose media type is "video", compared ignoring case; every other media
     * type maps to 0 and is bound as an image.
     */
    private val videoViewType = 1

    override fun getItemViewType(position: Int): Int {
        return if (items[position].media.type.equals("video", true)) videoViewType else 0
    }

    private fun getAdItem(position: Int) : CarouselCard {
        return items[position]
    }

    override fun getItemCount(): Int = this.items.size

    /**
     * The frame is created empty and without layout params; content is added to it only in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val frame = FrameLayout(context)
        return if (viewType == videoViewType) CarouselVideoHolder(frame) else CarouselImageHolder(frame)
    }

    /**
     * Stops the player that a video holder stored at bind time before the holder is reused; image
     * holders need no cleanup here.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is CarouselVideoHolder -> { adController.videoController.stopPlayer(holder.playerView) }
        }
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val curItem = getAdItem(position)
        // Sizes are clamped to the adapter maxima and then scaled by screen density, and toInt
        // truncates the product. For example, media width 400 with maxWidth 300 and density 2.0
        // gives width 300 and pxWidth 600.
        val width = min(curItem.media.width, this.maxWidth)
        val height = min(curItem.media.height, this.maxHeight)
        val density = context.resources.displayMetrics.density
        val pxWidth = (width * density).toInt()
        val pxHeight = (height * density).toInt()


        when (holder) {
            is CarouselVideoHolder -> {

                // Clearing first drops the creative left in a reused holder, so the frame never
                // holds two.
                holder.frame.removeAllViews()
                // This creative carries the clamped but unscaled width and height.
                val videoAd = VideoAd(
                    this.carouselAd.clientId,
                    this.carouselAd.au,
                    this.carouselAd.rank,
                    this.carouselAd.clickTrackingUrl,
                    this.carouselAd.impressionTrackingUrl,
                    this.carouselAd.uclid,
                    this.carouselAd.crt,
                    AdCreative(curItem.media.value, height, width, curItem.media.type, curItem.destinationUrl),
                    this.cliUbid
                )

                // The key joins the client id and the position, so each card of the carousel gets
                // its own key, for example "abc-2" for the third card.
                val videoLayout = this.adController.videoController.createInlineAdLayout(context, videoAd, width, height, "${cliUbid}-$position")
                // The layout's first child must be the PlayerView, or this cast throws
                // ClassCastException.
                val pv = videoLayout.getChildAt(0) as PlayerView
                // Kept on the holder so that onViewRecycled can stop this player.
                holder.playerView = pv
                holder.frame.setOnClickListener { v -> onVideoClick(curItem, videoAd, this.adController, v) }

                // The layout is sized in pixels, while the controller received the unscaled size.
                holder.frame.addView(videoLayout, FrameLayout.LayoutParams(pxWidth, pxHeight))
            }

            is CarouselImageHolder -> {
                holder.frame.removeAllViews()
                // Unlike the video creative, this creative carries the density-scaled pixel size.
                val imageAd = ImageAd(
                    this.carouselAd.clientId,
                    this.carouselAd.au,
                    this.carouselAd.rank,
                    this.carouselAd.clickTrackingUrl,
                    this.carouselAd.impressionTrackingUrl,
                    this.carouselAd.uclid,
                    this.carouselAd.crt,
                    AdCreative(curItem.media.value, pxHeight, pxWidth, curItem.media.type, curItem.destinationUrl),
                    this.cliUbid
                )

                // The image view receives the unscaled size together with the inPixels flag.
                val imageView = ImageAdLoader.createImageView(context, width, height, this.inPixels)
                this.adController.imageLoader.loadImageAd(imageAd, imageView, "${cliUbid}-$position", true, null)
                holder.frame.setOnClickListener { v -> onImageClick(curItem, imageAd, this.adController, v) }
                holder.frame.addView(imageView, FrameLayout.LayoutParams(pxWidth, pxHeight))
            }


        }
    }

    /**
     * The callback receives the carousel ad as a map, the tapped card's payload and its
     * destination URL as a string. Tracking then runs only when the ad has a cliUbid, and it uses
     * the carousel's uclid.
     */
    private fun onVideoClick(curItem: CarouselCard, videoAd: VideoAd, adController: AdCarouselController, v: View?) {
        this.onItemClick?.invoke(AdMaps.toAdMap(this.carouselAd), curItem.toPayload(), "${videoAd.elements.destinationUrl}")
        videoAd.cliUbid?.let { adController.adTracker.trackClick(videoAd.uclid, it) }
    }

    private fun onImageClick(curItem: CarouselCard, imageAd: ImageAd, adController: AdCarouselController, v: View?) {
        this.onItemClick?.invoke(AdMaps.toAdMap(this.carouselAd), curItem.toPayload(), "${imageAd.elements.destinationUrl}")
        imageAd.cliUbid?.let { adController.adTracker.trackClick(imageAd.uclid, it) }
    }

    /**
     * Reports the card's original media size, not the clamped or scaled one.
     */
    private fun CarouselCard.toPayload(): Map<String, Any> =
        mapOf(
            "value" to media.value,
            "height" to media.height,
            "width" to media.width,
            "type" to media.type,
            "destination_url" to destinationUrl
        )

}
