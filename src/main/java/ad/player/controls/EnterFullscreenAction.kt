/*
 * Switches an ad video from its inline picture-in-picture view to a full-window overlay. invoke
 * builds a black FrameLayout and stores it in owner.container, moves owner.videoView into it and
 * hides owner.pipView. These PipLoader fields are the shared state that ReturnToInlineAction and
 * ReturnToInlineMuteAction later read to move the video back. It then builds mute, close and
 * exit-fullscreen buttons, applies owner.isMuted to the mute icon and player volume, and finally
 * attaches the overlay to the window's decor view.
 */
package ad.player.controls

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import model.VideoAd
import ads.error.ApiException
import ads.util.ButtonFactory

/**
 * Creates a fullscreen container and moves the player into it.
 */
internal class EnterFullscreenAction(
    private val activity: Activity,
    private val player: ExoPlayer?,
    private val owner: PipLoader,
    private val ad: VideoAd,
    private val cliUbid: String
) : Function0<Unit> {
    override fun invoke() {
        // Create fullscreen container
        owner.container = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(android.graphics.Color.BLACK)
        }

        // Remove videoView from previous container
        val prev = owner.videoView.parent
        (prev as? ViewGroup)?.removeView(owner.videoView)

        // Add videoView to fullscreen container
        owner.videoView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // videoView was detached from its old parent just above, because addView throws if the
        // child still has a parent.
        owner.container?.addView(owner.videoView)

        // Hide the inline PIP view
        owner.pipView?.visibility = View.GONE

        val buttonSize = ButtonFactory.dpToPx(activity, 36)
        // Mute Button
        val muteButtonDrawable = if (owner.isMuted) "mute" else "unmute"
        // getIdentifier resolves the drawable by name at runtime and returns 0 if the app has no
        // such resource.
        val muteButtonResourceId: Int =
            activity.resources.getIdentifier(muteButtonDrawable, "drawable", activity.packageName)
        // At density 3 this is a 30 px right margin and a 120 px bottom margin.
        val muteMarginEnd = (10 * activity.resources.displayMetrics.density).toInt()
        val muteMarginBottom = (40 * activity.resources.displayMetrics.density).toInt()
        // Without a player, no MuteToggleAction is created and the button gets a null onClick.
        val muteAction = player?.let { MuteToggleAction(activity, it, owner, ad, cliUbid) }
        // Stored on owner.muteButton, which the mute-state block below updates.
        owner.muteButton = ButtonFactory.createImageButton(
            context = activity,
            imageRes = muteButtonResourceId,
            size = buttonSize,
            gravity = Gravity.BOTTOM or Gravity.RIGHT,
            marginTop = 0,
            marginRight = muteMarginEnd,
            marginBottom = muteMarginBottom,
            onClick = muteAction
        )

        // Return to Inline Button
        val returnToInlineResourceId: Int = android.R.drawable.ic_menu_close_clear_cancel
        // At density 3 the close button sits 90 px from the top, 30 px from the end.
        val returnToInlineMarginEnd = (10 * activity.resources.displayMetrics.density).toInt()
        val returnToInlineMarginTop = (30 * activity.resources.displayMetrics.density).toInt()
        // ReturnToInlineAction moves the video back to the PIP view without touching the mute
        // state.
        val returnToInline = ReturnToInlineAction(owner)
        val returnToInlineButton = ButtonFactory.createImageButton(
            context = activity,
            imageRes = returnToInlineResourceId,
            size = buttonSize,
            gravity = Gravity.TOP or Gravity.END,
            marginTop = returnToInlineMarginTop,
            marginRight = returnToInlineMarginEnd,
            marginBottom = 0,
            onClick = returnToInline
        )

        // Return to Inline Mute Button
        val returnToInlineMuteResourceId: Int =
            activity.resources.getIdentifier("exit_fullscreen", "drawable", activity.packageName)
        val returnToInlineMuteMarginTop = (30 * activity.resources.displayMetrics.density).toInt()
        // 50 dp places the exit button beside the close button, 150 px from the end at density 3.
        val returnToInlineMuteMarginEnd = (50 * activity.resources.displayMetrics.density).toInt()
        // ReturnToInlineMuteAction also copies owner.isMuted to the PIP view's flag, icon and
        // volume.
        val returnToInlineMute = ReturnToInlineMuteAction(owner)
        val returnToInlineMuteButton = ButtonFactory.createImageButton(
            context = activity,
            imageRes = returnToInlineMuteResourceId,
            size = buttonSize,
            gravity = Gravity.TOP or Gravity.END,
            marginTop = returnToInlineMuteMarginTop,
            marginRight = returnToInlineMuteMarginEnd,
            marginBottom = 0,
            onClick = returnToInlineMute
        )

        // Apply the owner's mute state
        val isMuted = owner.isMuted
        // Only when a player exists: the icon is set again from isMuted, and the volume becomes 0
        // when muted and 1 otherwise.
        player?.let {
            owner.muteButton?.setImageResource(
                owner.muteButton!!.context.resources.getIdentifier(
                    if (isMuted) "mute" else "unmute",
                    "drawable",
                    owner.muteButton!!.context.packageName
                )
            )
            try {
                it.volume = if (isMuted) 0f else 1f
            } catch (e: IllegalStateException) {
                // A released player throws IllegalStateException on the volume change; it is
                // wrapped as ERROR_UNKNOWN and passed to owner.errorCallback, and setup continues.
                val adError = ApiException(
                    "ERROR_UNKNOWN",
                    "Cannot update mute state on released player: ${e.message}",
                    e
                )
                owner.errorCallback?.onError(
                    adError.errorCode,
                    adError.errorMessage,
                    adError
                )
            }
        }

        // Buttons are added after the video so FrameLayout draws them above it, in this order:
        // close, mute, exit-fullscreen.
        owner.container?.addView(returnToInlineButton)
        owner.container?.addView(owner.muteButton)
        owner.container?.addView(returnToInlineMuteButton)

        // Adding the overlay to the decor view lays it over the activity's whole window; the cast
        // assumes the decor view is a ViewGroup.
        val activityRoot = activity.window.decorView as ViewGroup
        activityRoot.addView(owner.container)
    }
}
