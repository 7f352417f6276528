package ad.player.controls

import model.ImageAd
import tracking.AdTracker
import ads.util.AdMaps
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.ai.osmos.utils.error.ErrorCallback
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loader for image advertisements
 */
internal class ImageAdLoader(
    private val coroutineScope: CoroutineScope,
    internal val adTracker: AdTracker
) {
    /**
     * Callback for when an ad is shown successfully
     */
    internal var shownListener: ImageAdCallbackWrapper? = null

    /**
     * Callback for errors
     */
    internal var errorCallback: ErrorCallback? = null

    /**
     * Load and display an image advertisement.
     *
     * @param imageAd Image advertisement data
     * @param imageView ImageView to display the ad
     * @param cliUbid Identifier passed to ad tracking
     * @param isInterstitialAd Whether this is an interstitial ad
     * @param callback Callback invoked with the ad data
     */
    fun loadImageAd(
        imageAd: ImageAd,
        imageView: ImageView,
        cliUbid: String,
        isInterstitialAd: Boolean?,
        callback: ((Map<String, Any>) -> Unit)?
    ) {
        // The creative value is the image URL.
        val imageUrl = imageAd.elements.value

        // Building the task is moved off the main thread; any view work inside it must switch back
        // to the main thread.
        coroutineScope.launch(Dispatchers.IO) {
            ImageLoadTask(
                imageUrl = imageUrl,
                loader = this@ImageAdLoader,
                imageView = imageView,
                imageAd = imageAd,
                cliUbid = cliUbid,
                isInterstitialAd = isInterstitialAd,
                callback = callback
            ).load()
        }
    }

    /**
     * Set up click listener for the image ad
     */
    fun setImageClickListener(
        imageView: ImageView,
        imageAd: ImageAd,
        cliUbid: String,
        callback: ((Map<String, Any>) -> Unit)?
    ) {
        imageView.setOnClickListener {
            handleImageClick(callback, imageAd, this, cliUbid, it)
        }
    }

    companion object {
        /**
         * Create and configure an ImageView with the given dimensions
         */
        fun createImageView(
            context: Context,
            width: Int,
            height: Int,
            inPixels: Boolean,
        ): ImageView = ImageView(context).apply {
            // Without inPixels the size is in dp, e.g. 300 at density 2.75 gives 825 px, truncated
            // toward zero.
            val w = if (inPixels) width else (width * context.resources.displayMetrics.density).toInt()
            val h = if (inPixels) height else (height * context.resources.displayMetrics.density).toInt()
            // Centered in a FrameLayout parent, and FIT_CENTER keeps the aspect ratio inside w by
            // h.
            layoutParams = FrameLayout.LayoutParams(w, h).apply { gravity = Gravity.CENTER }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        /**
         * Handle image ad click - invoke callback and track click
         */
        fun handleImageClick(
            callback: ((Map<String, Any>) -> Unit)?,
            imageAd: ImageAd,
            loader: ImageAdLoader,
            cliUbid: String,
            view: View?
        ) {
            // The callback runs before the click is tracked, so a throwing callback also skips
            // click tracking.
            callback?.invoke(AdMaps.toAdMap(imageAd))
            loader.adTracker.trackClick(imageAd.uclid, cliUbid)
        }

        /**
         * Wire up listeners and bindings for the image ad
         */
        fun bindImageAd(
            loader: ImageAdLoader,
            imageAd: ImageAd,
            imageView: ImageView,
            cliUbid: String,
            isInterstitialAd: Boolean,
            callback: ((Map<String, Any>) -> Unit)?
        ) {
            // Shown is reported at bind time, before visibility; the impression itself waits for
            // the pre-draw check.
            loader.shownListener?.invoke(imageAd, cliUbid)

            // Track impression when ad becomes visible
            val preDrawListenerRef = Ref.ObjectRef<ImageAdPreDrawListener?>()
            // The two listeners reference each other through these refs, so each can remove the
            // other whichever fires first.
            val attachListenerRef = Ref.ObjectRef<ImageAdAttachListener?>()

            preDrawListenerRef.element = ImageAdPreDrawListener(
                imageView = imageView,
                loader = loader,
                ad = imageAd,
                cliUbid = cliUbid,
                attachListenerRef = attachListenerRef
            )

            val attachListener = ImageAdAttachListener(preDrawListenerRef, imageView)
            attachListenerRef.element = attachListener
            imageView.addOnAttachStateChangeListener(attachListener)
            // Registered after the attach listener so a detach can always find and remove this
            // pre-draw listener.
            imageView.viewTreeObserver.addOnPreDrawListener(preDrawListenerRef.element!!)

            // Set click listener unless this is an interstitial ad
            if (!isInterstitialAd) {
                // Interstitials get no click listener, so clicks are neither forwarded nor
                // tracked.
                loader.setImageClickListener(imageView, imageAd, cliUbid, callback)
            }
        }
    }
}
