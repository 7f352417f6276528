/*
 * Shows an image or video ad in a non-cancelable dialog. The dialog is sized in pixels or scaled
 * from dp, and its close button appears only after a delay. show builds the window, layout and
 * delay job, hands the ad to the image loader or the video manager, and registers a dismiss
 * listener. Dismissing the dialog, by the close button or by cleanup, nulls the stored dialog and
 * calls release, which cancels jobs, releases the video manager and resets the image shown
 * listener. Exceptions in these steps go to errorCallback as an ApiException instead of being
 * thrown.
 */
package ad.player.controls

import ads.error.ApiException
import model.Ad
import model.AdType
import model.ImageAd
import model.VideoAd
import ads.render.AdListener
import tracking.AdTracker
import ads.util.AdMaps
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Helper to display ads in a popup with a delayed close button.
 */
internal class InterstitialPopup(
    private val coroutineScope: CoroutineScope,
    adTracker: AdTracker
) {
    /**
     * Both children share this popup's scope and tracker and are reused across shows; release
     * resets them rather than replacing them.
     */
    internal val imageAdLoader = ImageAdLoader(coroutineScope, adTracker)
    internal val videoAdManager = VideoAdManager(coroutineScope, adTracker)

    /**
     * Set in show before the activity check and reset to null by the dialog's dismiss listener.
     */
    private var dialog: Dialog? = null
    /**
     * Here show adds only the close-button delay job; release cancels and clears it.
     */
    private val jobs = mutableListOf<Job>()

    /**
     * Error callback for handling errors
     */
    internal var errorCallback: ErrorCallback? = null

    /**
     * Release all resources held by this popup and its child loaders.
     * Called automatically when dialog is dismissed.
     */
    fun release() {
        try {
            // Cancel any running jobs (e.g., the close button delay job)
            jobs.forEach { it.cancel() }
            // Clearing after cancelling keeps the list from growing across repeated shows.
            jobs.clear()

            // Release child loaders
            videoAdManager.releaseSafely()
            // The previous shown listener is dropped in favor of a wrapper around NoOpAdListener.
            imageAdLoader.shownListener = ImageAdCallbackWrapper(NoOpAdListener)
        } catch (e: Exception) {
            val errorException = ApiException(
                errorCode = "ERROR_UNKNOWN",
                errorMessage = ErrorMessageFormatter.format(e, StringBuilder("Error during resource cleanup: ")),
                e = e
            )
            // Without a callback set, a cleanup failure is dropped silently.
            errorCallback?.onError(
                errorException.errorCode,
                errorException.errorMessage,
                errorException
            )
        }
    }

    /**
     * Dismisses the popup, if one is showing; its dismiss listener releases the jobs and loaders.
     */
    fun cleanup() {
        try {
            // This fires the dismiss listener set in show, which nulls dialog and calls release;
            // when no dialog is stored, nothing happens and release is not called.
            dialog?.dismiss()
        } catch (e: Exception) {
            val errorException = ApiException(
                errorCode = "ERROR_UNKNOWN",
                errorMessage = ErrorMessageFormatter.format(e, StringBuilder("Error dismissing interstitial popup: ")),
                e = e
            )
            errorCallback?.onError(errorException.errorCode, errorException.errorMessage, errorException)
        }
    }

    fun show(
        context: Context,
        ad: Ad,
        cliUbid: String,
        height: Int,
        width: Int,
        gravity: Int?,
        coordinates: AdListener?,
        inPixels: Boolean,
        callback: ((Map<String, Any>) -> Unit)?,
        delaySeconds: Int?
    ) {
        try {
            // In dp mode the size is scaled by density and truncated, e.g. 300 at density 2.75
            // gives 825 pixels.
            val w = if (inPixels) width else (width * context.resources.displayMetrics.density).toInt()
            val h = if (inPixels) height else (height * context.resources.displayMetrics.density).toInt()

            val dialog = Dialog(context).apply {
            window?.apply {
                setLayout(w, h)
                setBackgroundDrawableResource(android.R.color.transparent)
                val lp = attributes
                // With no coordinates neither offsets nor gravity are set, so the window keeps its
                // default placement.
                if (coordinates != null) {
                    // Both offsets must be nonzero to pin the top-left corner there; a point such
                    // as (0, 120) falls back to gravity placement.
                    if (coordinates.x != 0 && coordinates.y != 0) {
                        lp.gravity = Gravity.START or Gravity.TOP
                        lp.x = coordinates.x
                        lp.y = coordinates.y
                    } else {
                        // Only BOTTOM or CENTER are honored; null or any other gravity, e.g.
                        // Gravity.TOP, becomes CENTER.
                        setGravity(gravity?.takeIf {
                            it == Gravity.BOTTOM || it == Gravity.CENTER
                        } ?: Gravity.CENTER)
                    }
                }
                attributes = lp
            }
            // Back presses and outside touches don't dismiss, leaving the close button and cleanup
            // as the dismiss paths.
            setCancelable(false)
        }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setGravity(Gravity.CENTER)
            layoutParams = LinearLayout.LayoutParams(w, h)
        }

        val closeButton = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            background = null
            // Invisible rather than gone, so it keeps its space and the ad doesn't shift when it
            // appears.
            visibility = View.INVISIBLE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { this.gravity = Gravity.END }
            setOnClickListener { dialog.dismiss() }
        }
        // Added first, so the button sits above the ad content in the vertical layout.
        root.addView(closeButton)

        // Started before the ad type is checked, so the unsupported-type and invalid-activity
        // paths must cancel it and remove it from jobs.
        val delayJob = coroutineScope.launch {
            val delayInMilliSeconds: Long
            if (delaySeconds != null) {
                // e.g. 5 gives 5000 ms; multiplying by 1000L does the math in Long.
                delayInMilliSeconds = delaySeconds * 1000L
            } else {
                delayInMilliSeconds = 3 * 1000L
            }
            delay(delayInMilliSeconds)
            closeButton.visibility = View.VISIBLE
        }
        // Tracked so release can cancel it if the popup is dismissed before the delay ends.
        jobs += delayJob

        when (ad.elementsType) {
            AdType.IMAGE -> {
                // The cast relies on elementsType; a mismatched class throws here and is reported
                // by the catch below.
                ad as ImageAd
                // The raw width and height go in with inPixels, so the image view does the same dp
                // conversion as w and h.
                val imageView = ImageAdLoader.createImageView(context, width, height, inPixels)
                root.addView(imageView)
                dialog.setContentView(root)
                // Loading is launched on Dispatchers.IO, so show continues before the image
                // arrives; the lambda ignores the map it receives.
                imageAdLoader.loadImageAd(ad, imageView, cliUbid, false) {
                    // Wrap callback result with ad metadata
                    callback?.invoke(AdMaps.toAdMap(ad))
                }
            }
            AdType.VIDEO -> {
                ad as VideoAd
                // Unlike the image path, the layout is built before the content is set.
                val layout = videoAdManager.createAdLayout(context, ad, inPixels, width, height, cliUbid) {
                    // Wrap callback result with ad metadata
                    callback?.invoke(AdMaps.toAdMap(ad))
                }
                root.addView(layout)
                dialog.setContentView(root)
            }
            else -> {
                // No dialog is stored or shown on this path, and no dismiss listener exists to
                // call release.
                val msg = "Unsupported AdType: ${ad.elementsType}"
                val errorException = ApiException(
                    errorCode = "ERROR_CONFIGURATION",
                    errorMessage = msg,
                    e = null
                )
                errorCallback?.onError(
                    errorException.errorCode,
                    errorException.errorMessage,
                    errorException
                )
                delayJob.cancel()
                jobs.remove(delayJob)
                return
            }
        }

        this.dialog = dialog
        // Nulling the field first makes later cleanup calls do nothing.
        dialog.setOnDismissListener {
            this.dialog = null
            release()
        }

        // Only show dialog if the activity context is still valid
        val activity = context as? Activity
        // Only a live Activity context can show; an application context or a finishing or
        // destroyed activity skips the show.
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            dialog.show()
            return
        }
        // When not shown, the pending close-button delay is cancelled and removed from jobs.
        delayJob.cancel()
        jobs.remove(delayJob)

        } catch (e: Exception) {
            // Failures anywhere in show, including the casts and window setup, are reported as
            // ERROR_UNKNOWN.
            val errorException = ApiException(
                errorCode = "ERROR_UNKNOWN",
                errorMessage = ErrorMessageFormatter.format(e, StringBuilder("Failed to show interstitial popup: ")),
                e = e
            )
            errorCallback?.onError(
                errorException.errorCode,
                errorException.errorMessage,
                errorException
            )
        }
    }
}
