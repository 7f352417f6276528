/*
 * Tracks one impression for an image ad on the first pre-draw pass where the view is mostly
 * visible. It then unregisters itself and the paired attach listener, which it reaches through the
 * shared reference, so later frames track nothing.
 */
package ad.player.controls

import model.ImageAd
import ads.util.ViewUtils
import android.view.ViewTreeObserver
import android.widget.ImageView
import kotlin.jvm.internal.Ref

/**
 * ViewTreeObserver.OnPreDrawListener that tracks impression when view becomes mostly visible
 */
internal class ImageAdPreDrawListener(
    private val imageView: ImageView,
    private val loader: ImageAdLoader,
    private val ad: ImageAd,
    private val cliUbid: String,
    private val attachListenerRef: Ref.ObjectRef<ImageAdAttachListener?>
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (ViewUtils.isMostlyVisible(imageView)) {
            loader.adTracker.trackImpression(ad.uclid, cliUbid)
            imageView.viewTreeObserver.removeOnPreDrawListener(this)
            // Remove associated attach listener to avoid leaks
            attachListenerRef.element?.let { imageView.removeOnAttachStateChangeListener(it) }
        }
        // Returning true lets every frame draw; this listener only observes.
        return true
    }
}
