/*
 * Shows an image or video ad as an interstitial popup through the view's controller. load branches
 * on the ad's elements type. Both branches cast the ad and require a non-empty element value and
 * the view's own validity check. They then size the popup from the view's overrides or the
 * creative, clamp it against the view's coordinates with computePipLayout, and turn the result
 * into pixels with resolveSize before calling show. Any other type, or any failed step, shows the
 * placeholder.
 */
package ads.render

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.InterstitialAdView
import model.Ad
import model.AdType
import model.ImageAd
import model.VideoAd

internal class InterstitialAdLoader(
    private val ad: Ad,
    private val interstitialView: InterstitialAdView,
    private val context: Context,
    private val cliUbid: String
) {
    suspend fun load() {
        when (ad.elementsType) {
            AdType.IMAGE -> {
                // The type and the concrete class must agree; a mismatch shows the placeholder.
                val imgAd = ad as? ImageAd ?: run {
                    interstitialView.showPlaceholder(context)
                    return
                }
                // An empty element value is treated as unusable and shows the placeholder.
                imgAd.elements.value.takeIf { it.isNotEmpty() } ?: run {
                    interstitialView.showPlaceholder(context)
                    return
                }
                // Validation is delegated to the view after the cast and the emptiness check.
                if (!interstitialView.isValidImageAd(ad)) {
                    interstitialView.showPlaceholder(context)
                    return
                }
                val creative = imgAd.elements
                // An override wins over the creative; with no height override and a creative
                // height of 250, finalHeight is 250.
                val finalHeight = interstitialView.heightOverride ?: creative.height
                val finalWidth = interstitialView.widthOverride ?: creative.width
                // computePipLayout takes height before width, while resolveSize below takes width
                // first; swapping either pair would pass width as height.
                val adjustResult = BaseAdView.computePipLayout(
                    finalHeight,
                    finalWidth,
                    interstitialView.coordinates
                )
                // The view's coordinates are replaced by the clamped ones, which the popup then uses.
                interstitialView.coordinates = adjustResult.coordinates
                val pixelSize = BaseAdView.resolveSize(
                    adjustResult.finalWidth,
                    adjustResult.finalHeight,
                    creative.width,
                    creative.height
                )
                // resolveSize returns width first and height second in its pair.
                val finalPixelHeight = pixelSize.second
                val finalPixelWidth = pixelSize.first
                // inPixels carries computePipLayout's isClamped flag, and a null closeButtonSec
                // gives delaySeconds 3.
                interstitialView.controller.show(
                    context = context,
                    ad = imgAd,
                    cliUbid = cliUbid,
                    height = finalPixelHeight,
                    width = finalPixelWidth,
                    gravity = interstitialView.alignment,
                    coordinates = interstitialView.coordinates,
                    inPixels = adjustResult.isClamped,
                    callback = interstitialView.adClickedListener,
                    delaySeconds = creative.closeButtonSec ?: 3
                )
            }
            AdType.VIDEO -> {
                // This mirrors the image branch step for step, with VideoAd and isValidVideoAd in
                // place of their image counterparts.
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
                val finalHeight = interstitialView.heightOverride ?: creative.height
                val finalWidth = interstitialView.widthOverride ?: creative.width
                val adjustResult = BaseAdView.computePipLayout(
                    finalHeight,
                    finalWidth,
                    interstitialView.coordinates
                )
                // As in the image branch, the clamped coordinates replace the view's own before
                // show reads them.
                interstitialView.coordinates = adjustResult.coordinates
                val pixelSize = BaseAdView.resolveSize(
                    adjustResult.finalWidth,
                    adjustResult.finalHeight,
                    creative.width,
                    creative.height
                )
                val finalPixelHeight = pixelSize.second
                val finalPixelWidth = pixelSize.first
                interstitialView.controller.show(
                    context = context,
                    ad = vidAd,
                    cliUbid = cliUbid,
                    height = finalPixelHeight,
                    width = finalPixelWidth,
                    gravity = interstitialView.alignment,
                    coordinates = interstitialView.coordinates,
                    inPixels = adjustResult.isClamped,
                    callback = interstitialView.adClickedListener,
                    delaySeconds = creative.closeButtonSec ?: 3
                )
            }
            else -> {
                // Elements types other than IMAGE and VIDEO have no interstitial renderer here and
                // show the placeholder.
                interstitialView.showPlaceholder(context)
                return
            }
        }
    }
}
