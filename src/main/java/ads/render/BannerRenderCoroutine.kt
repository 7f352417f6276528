package ads.render

import ad.player.controls.ImageAdCallbackWrapper
import ads.model.Ad
import ads.model.ImageAd
import ads.model.VideoAd
import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.BaseAdView

/** Renders the appropriate image or video ad into the BannerAdView body.
 *  Runs on the main thread from AdLoadCoroutine2. */
internal class BannerRenderCoroutine(
    private val bannerView: BannerAdView,
    private val ad:         Ad,
    private val context:    Context,
    private val adContent:  String,
) {
    /**
     * Must run on the main thread because it removes and adds child views of the banner.
     */
    fun run() {
        // Clears the previous ad or placeholder first, so each render leaves exactly one child or
        // a placeholder.
        bannerView.removeAllViews()
        when (ad.adType()) {
            Ad.AdType.IMAGE -> {
                val imageAd = ad as? ImageAd
                val imgUrl = imageAd?.creative?.url
                // A wrong subclass, a missing creative or an empty URL all fall back to the
                // placeholder.
                if (imageAd != null && !imgUrl.isNullOrEmpty()) {
                    if (bannerView.isValidImageAd(ad)) {
                        val screen   = bannerView.screenHeightWidth
                        // Explicit view dimensions win over the creative's own size; the creative
                        // size is used only when adWidth or adHeight is null.
                        val plWidth  = bannerView.adWidth  ?: imageAd.creative.width
                        val plHeight = bannerView.adHeight ?: imageAd.creative.height
                        val layout   = BaseAdView.computePipLayout(plWidth, plHeight, null)
                        // Creative height is passed before width, matching resolveSize's parameter
                        // order.
                        val size     = BaseAdView.resolveSize(
                            layout.finalWidth, layout.finalHeight,
                            imageAd.creative.height, imageAd.creative.width,
                        )
                        val iv = bannerView.imageLoader.createImageView(
                            context, size.first, size.second, layout.isClamped,
                        )
                        // The shown listener is set before loading so a load that completes
                        // immediately is still reported.
                        bannerView.imageLoader.shownListener = ImageAdCallbackWrapper(
                            BannerLoadedLambda(bannerView)
                        )
                        bannerView.imageLoader.loadImageAd(
                            imageAd  = imageAd,
                            imageView= iv,
                            adLoadId = adContent,
                            isPip    = false,
                            onClick  = BannerClickLambda(bannerView, imageAd),
                        )
                        // The image view is attached right after loading starts, not when the
                        // image finishes loading.
                        bannerView.addView(iv)
                    } else {
                        bannerView.showPlaceholder(context)
                    }
                } else {
                    bannerView.showPlaceholder(context)
                }
            }
            Ad.AdType.VIDEO -> {
                val videoAd = ad as? VideoAd
                if (videoAd != null && videoAd.creative.url.isNotEmpty()) {
                    if (bannerView.isValidVideoAd(ad)) {
                        val manager  = bannerView.screenHeightWidth
                        // Same sizing rule as the image branch: set view dimensions override the
                        // creative's width and height.
                        val plWidth  = bannerView.adWidth  ?: videoAd.creative.width
                        val plHeight = bannerView.adHeight ?: videoAd.creative.height
                        val layout   = BaseAdView.computePipLayout(plWidth, plHeight, null)
                        val size     = BaseAdView.resolveSize(
                            layout.finalWidth, layout.finalHeight,
                            videoAd.creative.height, videoAd.creative.width,
                        )
                        val videoView = bannerView.adRenderer.renderVideoAd(
                            context    = context,
                            videoAd    = videoAd,
                            isOverlay  = layout.isClamped,
                            parentWidth= size.first,
                            parentHeight=size.second,
                            adContent  = adContent,
                            onClick    = NativeClickLambda(bannerView, videoAd),
                        )
                        // Unclamped sizes are scaled by the screen density
                        val viewWidth  = if (layout.isClamped) size.first
                            else (size.first * context.resources.displayMetrics.density).toInt()
                        // Unclamped sizes are scaled to pixels, e.g. 300 at density 2.0 becomes
                        // 600; clamped sizes are used as-is.
                        val viewHeight = if (layout.isClamped) size.second
                            else (size.second * context.resources.displayMetrics.density).toInt()
                        // Centering keeps a view smaller than the banner in the middle rather than
                        // at the top-left.
                        videoView.layoutParams = FrameLayout.LayoutParams(viewWidth, viewHeight)
                            .apply { gravity = Gravity.CENTER }
                        bannerView.addView(videoView)
                    } else {
                        bannerView.showPlaceholder(context)
                    }
                } else {
                    bannerView.showPlaceholder(context)
                }
            }
            else -> Unit
        }
    }
}
