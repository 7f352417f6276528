/*
 * Shows a video ad as a floating picture-in-picture overlay on an activity, and removes it again.
 * show first disposes of any earlier player and overlay. It then builds a new ExoPlayer and
 * PlayerView, registers the player in the shared VideoAdManager maps, and starts loadVideo in the
 * manager's scope. Next it wraps the view in an InAppPIPView, adds that to the window's decor
 * view, and ties a lifecycle observer to the activity. release tears things down in this order:
 * observer, then player, then views.
 */
package ad.player.controls

import ads.error.ApiException
import ads.error.ErrorType
import ads.render.AdListener
import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.PIPPlayerLifecycleObserver
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.utils.error.ErrorCallback
import model.VideoAd
import tracking.AdTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * Holds at most one overlay at a time in its fields. The VideoAdManager it creates is shared with
 * the listeners, actions and coroutines set up for that overlay.
 */
class PipLoader(
    scope: CoroutineScope,
    val adTracker: AdTracker
) {
    val manager = VideoAdManager(scope, adTracker)
    var pipView: InAppPIPView? = null
    lateinit var videoView: PlayerView
    var container: FrameLayout? = null
    var muteButton: ImageButton? = null
    var isMuted: Boolean = true
    var player: ExoPlayer? = null
    /**
     * The observer and the activity it was added to are kept as a pair, so the next show or
     * release can remove the observer from that same activity.
     */
    var lifecycleObserver: PIPPlayerLifecycleObserver? = null
    var activity: Activity? = null

    var errorCallback: ErrorCallback? = null

    fun show(
        activity: Activity,
        ad: VideoAd,
        cliUbid: String,
        width: Int,
        height: Int,
        position: AdListener?,
        inPixels: Boolean,
        adEventTrack: (Any) -> Unit
    ) {
        // clean up existing player before creating a new one
        player?.let {
            // If disposing of the old player fails, the failure is reported through errorCallback,
            // and the new overlay is still built.
            try {
                manager.releasePlayerView(videoView)
                manager.cleanupPlayer(it)
                it.release()
            } catch (e: Exception) {
                val errorMessage = "Error releasing existing ExoPlayer: ${e.message}"
                val errorTypeDetected = ErrorType.UNKNOWN
                val exception = ApiException(
                    errorCode = errorTypeDetected.errorCode,
                    errorMessage = errorMessage,
                    e = e
                )
                errorCallback?.onError(
                    errorCode = exception.errorCode,
                    errorMessage = exception.errorMessage,
                    throwable = exception
                )
            }
        }
        // The previous PIP view comes off the decor view, so overlays never stack.
        pipView?.let { (it.parent as? ViewGroup)?.removeView(it); it.release() }

        val player = ExoPlayer.Builder(activity.applicationContext).build()
        this.player = player

        var videoWidth = width
        var videoHeight = height

        // When inPixels is false, width and height are taken as dp, scaled by screen density and
        // truncated. For example, 200 x 120 at density 2.75 gives 550 x 330 px.
        if (!inPixels) {
            val density = activity.resources.displayMetrics.density
            videoWidth = (videoWidth * density).toInt()
            videoHeight = (videoHeight * density).toInt()
        }

        val videoView = PlayerView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(videoWidth, videoHeight, Gravity.CENTER)
            useController = false
        }

        // Before loading starts, the player is registered as muted, not visible and not paused by
        // visibility. setupVideo reads mutedPlayers to pick the starting volume, so the overlay
        // starts silent.
        manager.players.add(player)
        manager.mutedPlayers[player] = true
        manager.visibleStates[player] = false
        manager.pausedByVisibility[player] = false
        // Loading starts on IO, and loadVideo moves the player work to Main. The job is stored
        // under the view, so PlayerEventListener can cancel it on READY and replace it with a
        // progress job.
        val loadJob: Job = manager.coroutineScope.launch(Dispatchers.IO) {
            loadVideo(ad, manager, player, cliUbid, videoView, null, activity)
        }
        manager.playbackJobs[videoView] = loadJob
        manager.setupPlayerView(ad, cliUbid, videoView, adEventTrack, player)
        this.videoView = videoView

        // create PIP view with appropriate layout params
        val pipView = InAppPIPView(
            activity,
            ad,
            cliUbid,
            player,
            adTracker,
            videoHeight,
            videoWidth,
            position,
            adEventTrack,
            errorCallback
        ).apply {
            val rlParams = FrameLayout.LayoutParams(videoWidth, videoHeight)

            val initialPosition = position
            // The position is used only when both coordinates are non-zero. For example, x=120,
            // y=300 pins the top-left corner at that offset, while x=0, y=300 falls back to the
            // bottom-end corner. A null position sets no gravity here.
            if (initialPosition != null) {
                if (initialPosition.x != 0 && initialPosition.y != 0) {
                    rlParams.gravity = Gravity.TOP or Gravity.START
                    x = initialPosition.x.toFloat()
                    y = initialPosition.y.toFloat()
                } else {
                    rlParams.gravity = Gravity.BOTTOM or Gravity.END
                }
            }

            // These margins are raw pixels and are not scaled by density the way the size is.
            rlParams.setMargins(50, 50, 50, 50)
            layoutParams = rlParams
            // Here the videoView field holds the view just built above.
            setVideoView(this@PipLoader.videoView)
            setOnCloseClick(ReleasePlayerAction(this@PipLoader))
            setOnMuteToggleClick(ToggleMuteAction(this@PipLoader))
            setOnFullscreenClick(EnterFullscreenAction(activity, player, this@PipLoader, ad, cliUbid))
            setBackgroundColor(android.graphics.Color.BLACK)
        }
        this.pipView = pipView

        // The old observer is detached only when the new activity is a LifecycleOwner. The new
        // observer is given the same player as the overlay.
        if (activity is LifecycleOwner) {
            lifecycleObserver?.let { observer ->
                this.activity?.let { oldActivity ->
                    if (oldActivity is LifecycleOwner) {
                        oldActivity.lifecycle.removeObserver(observer)
                    }
                }
            }

            val activityWeakRef = WeakReference(activity)
            val observer = PIPPlayerLifecycleObserver(player, errorCallback)

            (activityWeakRef.get() as? LifecycleOwner)?.lifecycle?.addObserver(observer)

            // The observer and activity are stored only if the weak reference still resolves, so
            // they stay paired for removal in release.
            activityWeakRef.get()?.let {
                lifecycleObserver = observer
                this.activity = activity
            }
        }

        // Adding the overlay to the decor view places it above all of the activity's content.
        val decorView = activity.window.decorView as ViewGroup
        decorView.addView(pipView)
    }


    /**
     * Any exception here is logged, not thrown. A second call finds every field null and does
     * nothing further.
     */
    fun release() {
        try {
            val currentObserver = lifecycleObserver
            val currentActivity = activity

            // The observer's errorCallback is cleared before it is removed, so once detached it
            // has no callback to forward errors to.
            currentObserver?.let { observer ->
                observer.errorCallback = null

                if (currentActivity != null && currentActivity is LifecycleOwner) {
                    try {
                        currentActivity.lifecycle.removeObserver(observer)
                    } catch (e: Exception) {
                        val errorMessage = "Error removing lifecycle observer: ${e.message}"
                        val errorTypeDetected = ErrorType.UNKNOWN
                        val exception = ApiException(
                            errorCode = errorTypeDetected.errorCode,
                            errorMessage = errorMessage,
                            e = e
                        )
                        errorCallback?.onError(
                            errorCode = exception.errorCode,
                            errorMessage = exception.errorMessage,
                            throwable = exception
                        )
                    }
                }
            }

            // These are cleared even if removal failed, so a later show does not try to detach
            // this observer again.
            lifecycleObserver = null
            activity = null

            player?.let { exoPlayer ->
                try {
                    // The manager drops the player, its pending load and its view's listeners; the
                    // surface is detached before release so the player keeps no hold on the view.
                    manager.releasePlayerView(videoView)
                    manager.cleanupPlayer(exoPlayer)
                    exoPlayer.stop()
                    exoPlayer.clearVideoSurface()
                    exoPlayer.setVideoSurfaceView(null)
                    exoPlayer.setVideoTextureView(null)
                    exoPlayer.release()
                } catch (e: Exception) {
                    Log.w("PIPLoader", "Error releasing ExoPlayer: ${e.message}")
                }
            }
            // This is nulled even when releasing threw, so the next show skips disposing of this
            // player.
            player = null
            // The overlay is taken off the decor view and then released; the container is removed
            // from its parent the same way.
            pipView?.let { pip ->
                (pip.parent as? ViewGroup)?.removeView(pip)
                pip.release()
            }
            container?.let { cont ->
                (cont.parent as? ViewGroup)?.removeView(cont)
            }
            pipView = null
            container = null

        } catch (e: Exception) {
            android.util.Log.w("PIPLoader", "Error during cleanup: ${e.message}")
        }
    }
}
