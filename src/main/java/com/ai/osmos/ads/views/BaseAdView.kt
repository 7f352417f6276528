/*
 * Hosts ad content in a FrameLayout and gives subclasses the plumbing they share: a main-thread
 * coroutine scope, a lazily built tracker, listener and error-callback slots, and checks on media
 * URL extensions. Validation calls go through isSupportedFormat and reportError, so a failed check
 * both returns false and, when a callback is set, delivers an ApiException to it. The companion
 * functions size and place content from the device display metrics. Detaching from the window
 * clears every listener and, unless the context is a LifecycleOwner, cancels the scope's job.
 */
package com.ai.osmos.ads.views

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.utils.error.ErrorCallback
import ads.error.ApiException
import ads.error.ErrorType
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import model.Ad
import model.ImageAd
import model.VideoAd
import ads.render.AdListener
import ads.render.AdTrackerFactory
import ads.render.CoroutineErrorHandler
import ads.render.LayoutResult
import ads.render.MediaType
import tracking.AdTracker

/**
 * Abstract base class for ad views.
 *
 * Provides shared infrastructure: a coroutine scope with an exception handler,
 * a lazily created ad tracker, listener wiring, media format validation
 * and common view lifecycle management.
 */
abstract class BaseAdView(context: Context, attrs: AttributeSet? = null, val config: SdkConfig) :
    FrameLayout(context, attrs) {
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling its siblings, and any
     * uncaught exception goes to CoroutineErrorHandler rather than crashing the scope.
     */
    val job = SupervisorJob()
    val coroutineScope =
        CoroutineScope(
            Dispatchers.Main + job + CoroutineErrorHandler(key = CoroutineExceptionHandler.Key, view = this),
        )

    @Volatile var adClickedListener: ((Map<String, Any>) -> Unit)? = null
    /**
     * The tracker is built by AdTrackerFactory on first access, not at construction.
     */
    val adTracker: AdTracker by lazy(AdTrackerFactory(context = context, view = this))

    @Volatile var onViewLoadListener: ((ImageAd, String) -> Unit)? = null

    @Volatile var itemClickedListener: ((Map<String, Any>, Map<String, Any>, String) -> Unit)? = null

    @Volatile internal var errorCallback: ErrorCallback? = null

    /**
     * Wraps the message in an ApiException keyed by the error type's code; this does nothing when
     * no callback is set.
     */
    fun reportError(message: String, type: ErrorType) {
        val exception = ApiException(type.errorCode, message, null)
        errorCallback?.onError(exception.errorCode, exception.errorMessage, exception)
    }

    fun setAdClickListener(listener: (Map<String, Any>) -> Unit) {
        adClickedListener = listener
    }

    fun setAdItemClickListener(listener: (Map<String, Any>, Map<String, Any>, String) -> Unit) {
        itemClickedListener = listener
    }

    fun setViewLoadListener(listener: (ImageAd, String) -> Unit) {
        onViewLoadListener = listener
    }

    fun setErrorCallback(callback: ErrorCallback) {
        errorCallback = callback
    }

    fun clearErrorCallback() {
        errorCallback = null
    }

    /** 80% of the screen width (first) and height (second), in pixels. */
    val screenHeightWidth: Pair<Int, Int>
        get() {
            // Reads the system display metrics, which describe the whole device screen and not
            // this view's bounds.
            val screenWidth = Resources.getSystem().displayMetrics
                .widthPixels
            val screenHeight = Resources.getSystem().displayMetrics
                .heightPixels
            return (screenWidth * 0.8f).toInt() to (screenHeight * 0.8f).toInt()
        }

    /** Validate image URL extension. Returns false and reports error if unsupported. */
    internal fun isValidImageAd(ad: Ad): Boolean {
        // Any ad that is not an ImageAd passes, so one call can be made on every ad.
        if (ad is ImageAd) {
            val url = ad.elements.value
                .trim()
                .lowercase()
            // The extension is whatever follows the last dot once any query string is cut off, so
            // "a/b.JPG?w=1.5" gives "jpg"; a URL with no dot gives "".
            val extension = url
                .substringBefore('?')
                .substringAfterLast('.', "")
                .lowercase()
            // isSupportedFormat has already reported the error when this returns false.
            if (!isSupportedFormat(extension, MediaType.IMAGE)) return false
        }
        return true
    }

    /** Validate video URL extension and ExoPlayer availability. Returns false and reports error if unsupported. */
    internal fun isValidVideoAd(ad: Ad): Boolean {
        // Checks run in a fixed order: the media3 UI class must be on the classpath, then the
        // extension must be in the full video list, then streaming formats also need their media3
        // module. For example "clip.m3u8" passes the list check but still fails if HlsMediaSource
        // cannot be loaded.
        if (ad is VideoAd) {
            try {
                // Class.forName throws ClassNotFoundException when the class is missing, which is
                // how absence of the dependency is detected at runtime.
                Class.forName("androidx.media3.ui.PlayerView")
            } catch (e: ClassNotFoundException) {
                reportError(
                    "ExoPlayer UI module is missing. Please include 'media3-ui' dependency in your app.",
                    ErrorType.EXOPLAYER_UI_MISSING,
                )
                return false
            }
            val url = ad.elements.value
                .trim()
                .lowercase()
            // No second lowercase is needed here because the URL was already lowercased.
            val extension = url
                .substringBefore('?')
                .substringAfterLast('.', "")
            if (!isSupportedFormat(extension, MediaType.VIDEO)) {
                return false
            }
            // Progressive formats need no extra module; only extensions outside this list go on to
            // the HLS and DASH checks.
            val supportedVideoExtensions = listOf("mp4", "webm", "mov", "m4v", "mkv", "wmv")
            if (extension !in supportedVideoExtensions) {
                if (extension == "m3u8") {
                    try {
                        Class.forName("androidx.media3.exoplayer.hls.HlsMediaSource")
                    } catch (e: ClassNotFoundException) {
                        reportError(
                            "HLS support is missing. Please include 'media3-exoplayer-hls' dependency in your app.",
                            ErrorType.HLS_SUPPORT_MISSING,
                        )
                        return false
                    }
                } else if (extension == "mpd") {
                    try {
                        Class.forName("androidx.media3.exoplayer.dash.DashMediaSource")
                    } catch (e: ClassNotFoundException) {
                        reportError(
                            "DASH support is missing. Please include 'media3-exoplayer-dash' dependency in your app.",
                            ErrorType.DASH_SUPPORT_MISSING,
                        )
                        return false
                    }
                } else {
                    reportError("Unsupported video format", ErrorType.UNSUPPORTED_VIDEO_FORMAT)
                    return false
                }
            }
        }
        return true
    }

    /**
     * Replaces all children with an empty, GONE TextView, so the view shows nothing until an ad is
     * loaded.
     */
    fun showPlaceholder(context: Context) {
        removeAllViews()
        val placeholderView = TextView(context).apply {
            text = ""
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER
            }
            visibility = GONE
        }
        addView(placeholderView)
    }

    override fun onDetachedFromWindow() {
        try {
            // When the context is a LifecycleOwner the job is left running here.
            if (context !is LifecycleOwner) {
                if (job.isActive) {
                    job.cancelChildren()
                    job.cancel()
                }
            }
            // Dropping the listeners releases references to caller code once the view leaves the
            // window.
            adClickedListener = null
            onViewLoadListener = null
            itemClickedListener = null
            errorCallback = null
        } catch (e: Exception) {
        }
        // Any exception in the cleanup above is caught, so the super call is still reached.
        super.onDetachedFromWindow()
    }

    /**
     * Matching is exact against lowercase extensions, so an empty extension from a URL with no dot
     * fails and is reported with the error type's own message.
     */
    internal fun isSupportedFormat(extension: String, mediaType: MediaType): Boolean {
        val supportedExtensions = when (mediaType) {
            MediaType.IMAGE -> listOf("png", "jpg", "jpeg", "gif")
            MediaType.VIDEO -> listOf("mp4", "webm", "mov", "m4v", "mkv", "wmv", "mpd", "m3u8")
        }
        if (extension !in supportedExtensions) {
            val errorType = when (mediaType) {
                MediaType.IMAGE -> ErrorType.UNSUPPORTED_IMAGE_FORMAT
                MediaType.VIDEO -> ErrorType.UNSUPPORTED_VIDEO_FORMAT
            }
            reportError(errorType.errorMessage, errorType)
            return false
        }
        return true
    }

    companion object {
        /**
         * Each null override falls back to its default on its own axis; for example (null, 300,
         * 640, 480) gives (640, 300).
         */
        internal fun resolveSize(
            widthOverride: Int?,
            heightOverride: Int?,
            defaultWidth: Int,
            defaultHeight: Int,
        ): Pair<Int, Int> = Pair(widthOverride ?: defaultWidth, heightOverride ?: defaultHeight)

        /**
         * Caps the size at 80% of the display and pulls the requested position back so the box
         * fits. On a 1080x1920 display, a 1000-wide, 600-tall video becomes 864x600 with
         * wasResized true; maxX = 1080 - 864 - 16 = 200, so a requested x of 500 becomes 200.
         */
        internal fun computePipLayout(
            originalHeight: Int,
            originalWidth: Int,
            pipPosition: AdListener?,
        ): LayoutResult {
            val displayWidth = Resources.getSystem().displayMetrics.widthPixels
            val displayHeight = Resources.getSystem().displayMetrics.heightPixels
            val maxPipHeight = (displayHeight * 0.8f).toInt()
            val maxPipWidth = (displayWidth * 0.8f).toInt()

            val width = minOf(originalWidth, maxPipWidth)
            val height = minOf(originalHeight, maxPipHeight)

            val maxX = displayWidth - width - 16
            val maxY = displayHeight - height - 34
            // Only the upper bound is enforced; a negative x or y is passed through unchanged, and
            // a null position stays null.
            val safePosition = pipPosition?.let {
                AdListener(
                    x = it.x.coerceAtMost(maxX),
                    y = it.y.coerceAtMost(maxY),
                )
            }
            val wasResized = originalWidth > maxPipWidth || originalHeight > maxPipHeight
            return LayoutResult(width, height, safePosition, wasResized)
        }
    }
}
