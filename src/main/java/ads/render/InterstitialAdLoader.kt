package ads.render

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.InterstitialAdView
import model.Ad
import model.ImageAd
import model.VideoAd

/**
 * Lays out and shows an image or video interstitial; any rejected ad shows the placeholder.
 */
internal class InterstitialAdLoader(
    private val ad: Ad,
    private val interstitialView: InterstitialAdView,
    private val context: Context,
    private val cliUbid: String
) {
    suspend fun load() {
        // Creative type by ordinal: 0 is an image ad, 1 is a video ad
        when (ad.elementsType.ordinal) {
            0 -> {
                // The ordinal and the concrete class must agree; a mismatch shows the placeholder.
                val imgAd = ad as? ImageAd ?: run {
                    interstitialView.showPlaceholder(context)
                    return
                }
                // An empty creative URL is rejected before the view's own validity check runs.
                imgAd.elements.value.takeIf { it.isNotEmpty() } ?: run {
                    interstitialView.showPlaceholder(context)
                    return
                }
                if (!interstitialView.isValidImageAd(ad)) {
                    interstitialView.showPlaceholder(context)
                    return
                }
                val creative = imgAd.elements
                val screenHeightWidth = interstitialView.screenHeightWidth
                // Overrides from the view take precedence over the creative's own size.
                val finalHeight = interstitialView.heightOverride ?: creative.height
                val finalWidth = interstitialView.widthOverride ?: creative.width
                val adjustResult = BaseAdView.computePipLayout(
                    finalHeight,
                    finalWidth,
                    interstitialView.listener
                )
                // The listener field is overwritten with the computed coordinates and then read
                // back as the position flags.
                interstitialView.listener = adjustResult.coordinates
                // Pixel size comes back as a pair of width first, height second.
                val pixelSize = BaseAdView.resolveSize(
                    adjustResult.finalWidth,
                    adjustResult.finalHeight,
                    creative.width,
                    creative.height
                )
                val finalPixelHeight = pixelSize.second
                val finalPixelWidth = pixelSize.first
                val slotId = interstitialView.slotId
                val positionFlags = interstitialView.listener
                val adjustedCoordinates = adjustResult.isClamped
                interstitialView.controller.show(
                    context = context,
                    ad = imgAd,
                    cliUbid = cliUbid,
                    height = finalPixelHeight,
                    width = finalPixelWidth,
                    gravity = slotId,
                    listener = positionFlags,
                    inPixels = adjustedCoordinates,
                    callback = interstitialView.adClickedListener,
                    delaySeconds = creative.closeButtonSec ?: 3
                )
            }
            1 -> {
                // Same steps as the image branch, applied to a video creative.
                val vidAd = ad as? VideoAd ?: run {
                    interstitialView.showPlaceholder(context)
                    return
                }
                vidAd.elements.value.takeIf { it.isNotEmpty() } ?: run {
                    interstitialView.showPlaceholder(context)
                    return
                }
                if (!interstitialView.isValidVideoAd(ad)) {
                    interstitialView.showPlaceholder(context)
                    return
                }
                val creative = vidAd.elements
                val screenHeightWidth = interstitialView.screenHeightWidth
                val finalHeight = interstitialView.heightOverride ?: creative.height
                val finalWidth = interstitialView.widthOverride ?: creative.width
                val adjustResult = BaseAdView.computePipLayout(
                    finalHeight,
                    finalWidth,
                    interstitialView.listener
                )
                interstitialView.listener = adjustResult.coordinates
                val pixelSize = BaseAdView.resolveSize(
                    adjustResult.finalWidth,
                    adjustResult.finalHeight,
                    creative.width,
                    creative.height
                )
                val finalPixelHeight = pixelSize.second
                val finalPixelWidth = pixelSize.first
                val slotId = interstitialView.slotId
                val positionFlags = interstitialView.listener
                val adjustedCoordinates = adjustResult.isClamped
                interstitialView.controller.show(
                    context = context,
                    ad = vidAd,
                    cliUbid = cliUbid,
                    height = finalPixelHeight,
                    width = finalPixelWidth,
                    gravity = slotId,
                    listener = positionFlags,
                    inPixels = adjustedCoordinates,
                    callback = interstitialView.adClickedListener,
                    delaySeconds = creative.closeButtonSec ?: 3
                )
            }
            else -> {
                // Any other creative type shows the placeholder.
                interstitialView.showPlaceholder(context)
                return
            }
        }
    }
}
