/*
 * Shows a video ad as a floating, draggable rounded panel with close, mute and fullscreen buttons,
 * placed in its parent's bottom-end corner. The caller supplies the player and size, and adds the
 * rendered video with setVideoView; the buttons call back into this view through invoker objects.
 * One touch listener handles both dragging and tapping: a gesture that barely moves becomes a
 * click, which calls the caller's video callback and records the click on the tracker. release
 * clears the button listeners and removes the video view, and it also runs on detach.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.utils.error.ErrorCallback
import ad.player.controls.ErrorMessageFormatter
import ads.error.ApiException
import model.VideoAd
import ads.render.AdListener
import ads.render.PipFullscreenInvoker
import ads.render.PipDismissInvoker
import ads.render.PipMuteToggle
import tracking.AdConfigHolder
import tracking.AdController
import ads.util.AdMaps
import ads.util.ButtonFactory
import kotlin.math.abs

class InAppPIPView(
    context: Activity,
    videoAd: VideoAd,
    cliUbid: String,
    exoPlayer: ExoPlayer,
    val adTracker: Any,
    height: Int,
    width: Int,
    pipPosition: AdListener?,
    onVideoClick: ((Map<String, Any>) -> Unit)?,
    errorcallback: ErrorCallback?,
) : FrameLayout(context) {
    internal var errorCallback: ErrorCallback? = errorcallback

    private var videoView: View? = null
    val player: ExoPlayer = exoPlayer
    internal val muteButton: ImageButton
    /**
     * Drag state shared between touch events: the finger's offset from the view's corner, and
     * where the press began.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Starts true, so the mute button is first drawn with the "mute" drawable.
     */
    internal var isMuted = true

    internal var onCloseClickListener: (() -> Unit)? = null
    internal var onMuteToggleClickListener: (() -> Unit)? = null
    internal var onFullscreenClickListener: (() -> Unit)? = null

    /**
     * Index 0 puts the video under the buttons added in init; making it non-clickable lets touches
     * fall through to this container's listener.
     */
    fun setVideoView(view: View) {
        videoView = view
        view.isClickable = false
        view.isFocusable = false
        addView(view, 0)
    }

    init {
        val pipWidth = width
        val pipHeight = height
        val btnSize = ButtonFactory.dpToPx(context, 36)
        val dm = context.resources.displayMetrics

        // Container params
        val containerSizeandPosition = FrameLayout.LayoutParams(pipWidth, pipHeight)
        // Bottom-end placement with 16dp margins on every side, converted to pixels through the
        // display density.
        containerSizeandPosition.gravity = Gravity.END or Gravity.BOTTOM
        containerSizeandPosition.setMargins(
            (16f * dm.density).toInt(),
            (16f * dm.density).toInt(),
            (16f * dm.density).toInt(),
            (16f * dm.density).toInt(),
        )
        // Before layout the view's left edge is 0, so setting x and y stores them as translation,
        // which is added to the gravity-based position once laid out.
        if (pipPosition != null) {
            x = pipPosition.x.toFloat()
            y = pipPosition.y.toFloat()
        }
        this.layoutParams = containerSizeandPosition

        // Container background (solid black)
        val bg = GradientDrawable()
        // The 12dp radius is truncated to whole pixels before use.
        bg.cornerRadius = (12f * dm.density).toInt().toFloat()
        bg.setColor(Color.BLACK)
        this.background = bg

        // Buttons: close
        val closeBtn = ButtonFactory.createImageButton(
            context,
            android.R.drawable.ic_menu_close_clear_cancel,
            btnSize,
            Gravity.END or Gravity.TOP,
            (4f * dm.density).toInt(),
            (4f * dm.density).toInt(),
            0,
            PipDismissInvoker(pipView = this),
        )

        // Mute
        val muteBtn = ButtonFactory.createImageButton(
            context,
            context.resources.getIdentifier(
                if (isMuted) "mute" else "unmute",
                "drawable",
                context.packageName,
            ),
            btnSize,
            Gravity.END or Gravity.BOTTOM,
            0,
            (4f * dm.density).toInt(),
            (4f * dm.density).toInt(),
            PipMuteToggle(
                pipView = this,
                activity = context,
                ad = videoAd,
                cliUbid = cliUbid,
            ),
        )
        // Kept as a field so the mute icon can be changed after construction.
        muteButton = muteBtn

        // FullScreen
        val fsBtn = ButtonFactory.createImageButton(
            context,
            context.resources.getIdentifier(
                "fullscreen",
                "drawable",
                context.packageName,
            ),
            btnSize,
            Gravity.END or Gravity.TOP,
            (4f * dm.density).toInt(),
            (50f * dm.density).toInt(),
            0,
            PipFullscreenInvoker(
                pipView = this,
            ),
        )

        addView(closeBtn)
        addView(muteBtn)
        addView(fsBtn)

        // Listeners
        setOnTouchListener { v, event -> handleDrag(this, v, event) }
        // Taps reach this listener only through performClick, which handleDrag calls on a short
        // gesture.
        setOnClickListener { v ->
            handleVideoClick(onVideoClick, videoAd, this, cliUbid, v)
        }
    }

    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    fun setOnCloseClick(listener: () -> Unit) { onCloseClickListener = listener }

    fun setOnMuteToggleClick(listener: () -> Unit) { onMuteToggleClickListener = listener }

    fun setOnFullscreenClick(listener: () -> Unit) { onFullscreenClickListener = listener }

    override fun onDetachedFromWindow() {
        // Detaching from the window releases the view's listeners and video child.
        release()
        super.onDetachedFromWindow()
    }

    /**
     * Failures are not thrown; they are formatted and reported as ERROR_UNKNOWN through the error
     * callback, if one is set.
     */
    fun release() {
        try {
            onCloseClickListener = null
            onMuteToggleClickListener = null
            onFullscreenClickListener = null
            videoView?.let { removeView(it) }
        } catch (e: Exception) {
            val errorMessage = ErrorMessageFormatter.format(e, StringBuilder("Error releasing PIP view: "))
            val exception = ApiException("ERROR_UNKNOWN", errorMessage, e)
            errorCallback?.onError(exception.errorCode, exception.errorMessage, exception)
        }
    }

    companion object {
        private fun handleDrag(
            pipView: InAppPIPView,
            view: View,
            event: MotionEvent,
        ): Boolean {
            // Without a parent View there are no bounds to clamp to, so the event is left
            // unhandled.
            val parent = view.parent as? View ?: return false
            return when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Storing the finger's offset from the view's corner keeps the same grip point
                    // while moving. With x = 100 and rawX = 150 the offset is 50, so a move to
                    // rawX 400 places x at 350 before clamping.
                    pipView.dragOffsetX = event.rawX - view.x
                    pipView.dragOffsetY = event.rawY - view.y
                    pipView.downRawX = event.rawX
                    pipView.downRawY = event.rawY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val newX = event.rawX - pipView.dragOffsetX
                    val newY = event.rawY - pipView.dragOffsetY
                    val maxX = parent.width - view.width
                    val maxY = parent.height - view.height
                    // Clamping keeps the whole view inside the parent; a view wider or taller than
                    // the parent stays at 0 on that axis.
                    view.x = newX.coerceIn(0f, maxX.coerceAtLeast(0).toFloat())
                    view.y = newY.coerceIn(0f, maxY.coerceAtLeast(0).toFloat())
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A short movement counts as a tap
                    val dx = abs(event.rawX - pipView.downRawX)
                    val dy = abs(event.rawY - pipView.downRawY)
                    // A release within 10 pixels of the press on both axes counts as a tap.
                    if (dx < 10 && dy < 10) view.performClick()
                    true
                }
                else -> false
            }
        }

        /**
         * The caller's callback gets the ad as a map before the click is tracked with the ad's
         * uclid and cliUbid; a tracker of any other type is only logged.
         */
        private fun handleVideoClick(
            onVideoClick: ((Map<String, Any>) -> Unit)?,
            videoAd: VideoAd,
            pipView: InAppPIPView,
            cliUbid: String,
            view: View,
        ) {
            onVideoClick?.invoke(AdMaps.toAdMap(videoAd))
            when (val tracker = pipView.adTracker) {
                is AdController -> tracker.trackClick(videoAd.uclid, cliUbid)
                is AdConfigHolder -> tracker.trackClick(videoAd.uclid, cliUbid)
                else -> Log.w("InAppPIPView", "Unknown tracker type: ${tracker.javaClass.simpleName}")
            }
        }
    }
}
