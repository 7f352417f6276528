/*
 * Renders an ad into a BannerAdView on the main thread, choosing the image or video path by the
 * ad's element type. Each path needs a creative with content that also passes the view's
 * validation, and shows the placeholder otherwise. The size starts from the view's width and
 * height, runs through BaseAdView.computePipLayout and resolveSize, and the clamp flag travels
 * with it.
 */
package ads.render

import ad.player.controls.ImageAdCallbackWrapper
import ad.player.controls.ImageAdLoader
import model.Ad
import model.AdType
import model.ImageAd
import model.VideoAd
import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.BaseAdView

/** Renders the appropriate image or video ad into the BannerAdView body.
 *  Runs on the main thread from BannerLoadCoroutine. */
internal class BannerRenderCoroutine(
    private val bannerView: BannerAdView,
    private val ad:         Ad,
    private val context:    Context,
    private val cliUbid:    String,
) {
    fun run() {
        // Clears earlier content first, so a new ad or placeholder never sits on an old one; an
        // element type other than IMAGE or VIDEO leaves the view empty.
        bannerView.removeAllViews()
        when (ad.elementsType) {
            AdType.IMAGE -> {
                // A failed cast, a null element value or an empty URL all lead to the placeholder
                // below.
                val imageAd = ad as? ImageAd
                val imgUrl = imageAd?.elements?.value
                if (imageAd != null && !imgUrl.isNullOrEmpty()) {
                    if (bannerView.isValidImageAd(ad)) {
                        // The view's own adWidth and adHeight win over the creative's dimensions,
                        // each falling back on its own.
                        val plWidth  = bannerView.adWidth  ?: imageAd.elements.width
                        val plHeight = bannerView.adHeight ?: imageAd.elements.height
                        val layout   = BaseAdView.computePipLayout(plHeight, plWidth, null)
                        // The pair's first value is used as the width and the second as the height
                        // from here on.
                        val size     = BaseAdView.resolveSize(
                            layout.finalWidth, layout.finalHeight,
                            imageAd.elements.height, imageAd.elements.width,
                        )
                        val iv = ImageAdLoader.createImageView(
                            context, size.first, size.second, layout.isClamped,
                        )
                        // Set before loadImageAd so the loader already holds it when it reports
                        // the shown image, which then reaches the view's onViewLoadListener.
                        bannerView.imageLoader.shownListener = ImageAdCallbackWrapper(
                            BannerLoadedLambda(bannerView)
                        )
                        // Clicks on the image pass the ad, converted by AdMaps.toAdMap, to the
                        // view's adClickedListener.
                        bannerView.imageLoader.loadImageAd(
                            imageAd  = imageAd,
                            imageView= iv,
                            cliUbid  = cliUbid,
                            isInterstitialAd = false,
                            callback = BannerClickLambda(bannerView, imageAd),
                        )
                        bannerView.addView(iv)
                    } else {
                        // The creative has a URL but the view rejects it, so only the placeholder
                        // is shown.
                        bannerView.showPlaceholder(context)
                    }
                } else {
                    bannerView.showPlaceholder(context)
                }
            }
            AdType.VIDEO -> {
                val videoAd = ad as? VideoAd
                if (videoAd != null && videoAd.elements.value.isNotEmpty()) {
                    if (bannerView.isValidVideoAd(ad)) {
                        val plWidth  = bannerView.adWidth  ?: videoAd.elements.width
                        val plHeight = bannerView.adHeight ?: videoAd.elements.height
                        val layout   = BaseAdView.computePipLayout(plHeight, plWidth, null)
                        val size     = BaseAdView.resolveSize(
                            layout.finalWidth, layout.finalHeight,
                            videoAd.elements.height, videoAd.elements.width,
                        )
                        // Opening the ad in the app reaches the view's adClickedListener through
                        // BannerVideoClickLambda.
                        val videoView = bannerView.videoAdManager.createAdLayout(
                            context    = context,
                            videoAd    = videoAd,
                            sizeInPx   = layout.isClamped,
                            width      = size.first,
                            height     = size.second,
                            cliUbid    = cliUbid,
                            onOpenInApp= BannerVideoClickLambda(bannerView, videoAd),
                        )
                        // Unclamped sizes are scaled by the screen density
                        val viewWidth  = if (layout.isClamped) size.first
                            else (size.first * context.resources.displayMetrics.density).toInt()
                        val viewHeight = if (layout.isClamped) size.second
                            else (size.second * context.resources.displayMetrics.density).toInt()
                        // For example, an unclamped 300 by 250 size at density 2.625 becomes 787
                        // by 656 pixels, since toInt truncates.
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
