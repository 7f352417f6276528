/*
 * Builds video ad layouts around ExoPlayer instances and manages each player from creation to
 * release. A create method builds a player, its PlayerView and a mute button, then registers
 * per-player state in the concurrent maps. It also launches a load job that binds the player to
 * the view on the main thread, and attaches scroll and pre-draw listeners. The scroll listener
 * pauses and resumes playback as the view leaves and reenters the screen, and toggleMute keeps
 * volume, icon and tracking in step. Release runs per view through stopPlayer or
 * releasePlayerView, or for everything through releaseSafely, which runs once and disables
 * stopPlayer afterward.
 */
package ad.player.controls

import ads.error.ApiException
import ads.error.ErrorType
import model.VideoAd
import tracking.AdTracker
import ads.util.AdMaps
import ads.util.ButtonFactory
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All maps are concurrent so load coroutines, view callbacks and release calls can use them from
 * different threads; updates that must stay consistent across several maps take visibilityLock or
 * viewLock.
 */
class VideoAdManager(
    internal val coroutineScope: CoroutineScope,
    internal val adTracker: AdTracker
) {
    /**
     * Filled only when a load job finishes on the main thread, so a view whose video is still
     * loading has no entry; cleanupPlayer and playExclusive find players through this map.
     */
    internal val playerByView              = ConcurrentHashMap<PlayerView, ExoPlayer>()
    /**
     * True means muted; both create methods start every player at true, and the scroll listener
     * and load job read it to pick volume 0 or 1.
     */
    internal val mutedPlayers              = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Last visibility the scroll listener computed; it starts false, so the first scroll event
     * with the view on screen counts as a change to visible.
     */
    internal val visibleStates             = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * True while the scroll listener holds the player paused, which separates a pause by scrolling
     * from one by the user or by playExclusive.
     */
    internal val pausedByVisibility        = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Load job per view, removed and cancelled on release so a pending load stops before it binds
     * the player.
     */
    internal val playbackJobs              = ConcurrentHashMap<PlayerView, Job>()
    internal val lifecycleObservers        = ConcurrentHashMap<ExoPlayer, VideoPlayerLifecycleObserver>()
    /**
     * Every player created, loaded or not; release loops iterate a copy because releasing a player
     * removes it from this set.
     */
    internal val players: MutableSet<ExoPlayer> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Listeners are kept per view so the exact instance can later be removed from the view's
     * ViewTreeObserver.
     */
    private val scrollListeners           = ConcurrentHashMap<PlayerView, ViewTreeObserver.OnScrollChangedListener>()
    private val preDrawListeners          = ConcurrentHashMap<PlayerView, ViewTreeObserver.OnPreDrawListener>()
    private val attachListeners           = ConcurrentHashMap<PlayerView, View.OnAttachStateChangeListener>()
    internal val playerListeners           = ConcurrentHashMap<ExoPlayer, Player.Listener>()

    /**
     * Guards the scroll listener's read and update of visibleStates and pausedByVisibility;
     * releasePlayerView also holds it while releasing a player.
     */
    private val visibilityLock            = Any()
    /**
     * Guards playerByView while playExclusive walks it and while releasePlayerView unbinds a view;
     * releasePlayerView takes it before visibilityLock.
     */
    internal val viewLock                  = Any()

    /**
     * Set once by releaseSafely; from then on stopPlayer returns at once.
     */
    private val released                  = AtomicBoolean(false)

    /**
     * Receives every error reported here; while it is null, reportError drops them. clearAllState
     * sets it back to null.
     */
    var errorCallback: ErrorCallback?     = null

    /**
     * Holds the button of the most recent inline layout; reading it before createInlineAdLayout
     * has run throws UninitializedPropertyAccessException.
     */
    internal lateinit var mButton: ImageButton

    /**
     * Wraps the message, error type and cause in an ApiException and passes its code and message
     * to errorCallback, so the methods here report failures instead of throwing them.
     */
    fun reportError(customMessage: String, error: ErrorType, cause: Exception?) {
        val apiException = ApiException(error.errorCode, customMessage, cause)
        errorCallback?.onError(apiException.errorCode, apiException.errorMessage, apiException)
    }

    /**
     * Replaces any earlier scroll listener on the view with one that recomputes vertical
     * visibility on each scroll and pauses or resumes the player when it changes.
     */
    private fun attachScrollListener(view: PlayerView, player: ExoPlayer) {
        removeScrollListener(view)

        val listener = ViewTreeObserver.OnScrollChangedListener {
            // The view counts as visible if any row of it overlaps the full display height. With a
            // 2400 px screen, top 2390 and height 200 give bottom 2590; 2390 < 2400 and 2590 > 0,
            // so it is visible.
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels
            val top = location[1]
            val bottom = top + view.height
            val isVisible = top < screenHeight && bottom > 0

            synchronized(visibilityLock) {
                val wasVisible = visibleStates[player] ?: false
                val wasPausedByVisibility = pausedByVisibility[player] ?: false

                // Only a change from the stored state acts; scroll events that leave visibility as
                // it was do nothing.
                when {
                    isVisible && !wasVisible -> {
                        visibleStates[player] = true
                        when {
                            // Resumes only players this listener paused, and clears the flag so a
                            // later pause by the user or by exclusive play is kept. The volume is
                            // reapplied from mutedPlayers before play.
                            wasPausedByVisibility -> {
                                val muted = mutedPlayers[player] ?: false
                                try {
                                    player.volume = if (muted) 0f else 1f
                                    player.play()
                                    pausedByVisibility[player] = false
                                } catch (e: IllegalStateException) {
                                    // A released player throws IllegalStateException;
                                    // cleanupPlayer then drops its entries and, if it is bound to
                                    // a view, that view's job and listeners.
                                    reportError("Cannot control released player on visible: ${e.message}", ErrorType.UNKNOWN, e)
                                    cleanupPlayer(player)
                                }
                            }
                            // A player meant to play but not yet playing, such as one still
                            // buffering, gets its volume set and is flagged as paused by
                            // visibility, without a play call here.
                            !wasPausedByVisibility && player.playWhenReady && !player.isPlaying -> {
                                val muted = mutedPlayers[player] ?: false
                                try {
                                    player.volume = if (muted) 0f else 1f
                                    pausedByVisibility[player] = true
                                } catch (e: IllegalStateException) {
                                    reportError("Cannot set volume on released player: ${e.message}", ErrorType.UNKNOWN, e)
                                    cleanupPlayer(player)
                                }
                            }
                        }
                    }
                    // Only a playing player is paused and flagged; one already paused keeps its
                    // flag, so a user pause is not resumed later by scrolling back.
                    !isVisible && wasVisible -> {
                        visibleStates[player] = false
                        if (player.isPlaying) {
                            try {
                                player.pause()
                                pausedByVisibility[player] = true
                            } catch (e: IllegalStateException) {
                                reportError("Cannot pause released player: ${e.message}", ErrorType.UNKNOWN, e)
                                cleanupPlayer(player)
                            }
                        }
                    }
                }
            }
        }
        view.viewTreeObserver.addOnScrollChangedListener(listener)
        scrollListeners[view] = listener
    }

    /**
     * Removes the stored listener from the view's current ViewTreeObserver; a view with no stored
     * listener is left alone, and any failure is reported rather than thrown.
     */
    private fun removeScrollListener(view: PlayerView) {
        scrollListeners.remove(view)?.let {
            try {
                view.viewTreeObserver.removeOnScrollChangedListener(it)
            } catch (e: Exception) {
                reportError("Error removing scroll listener: ${e.message}", ErrorType.UNKNOWN, e)
            }
        }
    }

    /**
     * Same pattern for the impression pre-draw listener added by setupPlayerView and
     * createInlineAdLayout.
     */
    private fun removePreDrawListener(view: PlayerView) {
        preDrawListeners.remove(view)?.let {
            try {
                view.viewTreeObserver.removeOnPreDrawListener(it)
            } catch (e: Exception) {
                reportError("Error removing predraw listener: ${e.message}", ErrorType.UNKNOWN, e)
            }
        }
    }

    /**
     * Same pattern for the detach listener, which only createInlineAdLayout adds.
     */
    private fun removeAttachListener(view: PlayerView) {
        attachListeners.remove(view)?.let {
            try {
                view.removeOnAttachStateChangeListener(it)
            } catch (e: Exception) {
                reportError("Error removing attach listener: ${e.message}", ErrorType.UNKNOWN, e)
            }
        }
    }

    /**
     * Same pattern for player listeners, keyed by player instead of view.
     */
    internal fun removePlayerListener(player: ExoPlayer) {
        playerListeners.remove(player)?.let {
            try {
                player.removeListener(it)
            } catch (e: Exception) {
                reportError("Error removing player listener: ${e.message}", ErrorType.UNKNOWN, e)
            }
        }
    }

    /**
     * Drops every trace of the player from this manager without releasing it; releaseExoPlayer
     * does the release first. The view is found by scanning playerByView, so a view whose load
     * never finished keeps its job and listeners here.
     */
    internal fun cleanupPlayer(player: ExoPlayer) {
        try {
            mutedPlayers.remove(player)
            visibleStates.remove(player)
            pausedByVisibility.remove(player)
            // Clearing the observer's error callback stops it reporting into this manager once the
            // player is gone.
            lifecycleObservers.remove(player)?.errorCallback = null
            removePlayerListener(player)

            playerByView.entries.find { it.value == player }?.key?.let { view ->
                playerByView.remove(view)
                playbackJobs.remove(view)?.cancel()
                removeScrollListener(view)
                removePreDrawListener(view)
                removeAttachListener(view)
            }

            // Removed last, and again in the catch, so a failure partway through still drops the
            // player from the set the release loops walk.
            players.remove(player)
        } catch (e: Exception) {
            reportError("Error during player state cleanup: ${e.message}", ErrorType.UNKNOWN, e)
            players.remove(player)
        }
    }

    /**
     * Stops playback, detaches the surface and frees the player; the finally block clears the maps
     * even when the player throws, for example after its thread has died.
     */
    private fun releaseExoPlayer(player: ExoPlayer) {
        try {
            player.playWhenReady = false
            player.stop()
            player.clearVideoSurface()
            player.release()
        } catch (e: Exception) {
            reportError("Error releasing ExoPlayer: ${e.message}", ErrorType.UNKNOWN, e)
        } finally {
            cleanupPlayer(player)
        }
    }

    /**
     * A click records a video click with the ad's uclid and the given cliUbid, then passes the ad,
     * converted by AdMaps.toAdMap, to onOpenInApp if one was given.
     */
    internal fun setupPlayerView(videoAd: VideoAd, cliUbid: String, view: PlayerView, onOpenInApp: ((Any) -> Unit)?, player: ExoPlayer) {
        view.setOnClickListener {
            adTracker.trackVideoClick(videoAd.uclid, cliUbid)
            onOpenInApp?.invoke(AdMaps.toAdMap(videoAd))
        }

        attachScrollListener(view, player)

        // Kept in preDrawListeners so the release paths can remove this exact instance.
        val preDrawListener = ImpressionPreDrawListener(view, this, videoAd, cliUbid)
        view.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        preDrawListeners[view] = preDrawListener
    }

    /**
     * Flips the stored mute flag and derives everything from the old value. For a muted player the
     * flag becomes false, volume 1, icon "unmute" and action UNMUTE.
     */
    fun toggleMute(muteButton: ImageButton, videoAd: VideoAd, cliUbid: String, player: ExoPlayer) {
        val isMuted = mutedPlayers[player] ?: false
        mutedPlayers[player] = !isMuted

        val actionType = if (isMuted) VideoActionType.UNMUTE else VideoActionType.MUTE

        player.volume = if (isMuted) 1f else 0f

        muteButton.setImageResource(
            muteButton.context.resources.getIdentifier(
                if (isMuted) "unmute" else "mute",
                "drawable",
                muteButton.context.packageName
            )
        )

        // Position is tracked in whole seconds: integer division runs before toFloat, so 12,345 ms
        // is sent as 12.0.
        val currentPositionMs = player.currentPosition
        adTracker.trackVideoAction(videoAd.uclid, cliUbid, actionType, (currentPositionMs / 1000).toFloat())
    }

    fun createAdLayout(
        context: Context,
        videoAd: VideoAd,
        sizeInPx: Boolean,
        width: Int,
        height: Int,
        cliUbid: String,
        onOpenInApp: ((Any) -> Unit)?
    ): FrameLayout {
        // With sizeInPx false the sizes are dp; at density 2.75 a width of 320 becomes 880 px, and
        // toInt drops any fraction.
        val widthPx = if (sizeInPx) width else (width * context.resources.displayMetrics.density).toInt()
        val heightPx = if (sizeInPx) height else (height * context.resources.displayMetrics.density).toInt()

        // Each layout gets its own new player, which stays in players until a release path removes
        // it.
        val player = ExoPlayer.Builder(context).build()

        val playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER)
            useController = false
        }

        // Starts muted, not yet seen as visible and not paused by visibility; the mute icon below
        // and the load job read these values.
        players.add(player)
        mutedPlayers[player] = true
        visibleStates[player] = false
        pausedByVisibility[player] = false

        val muteButton = ImageButton(context).apply {
            setImageResource(
                context.resources.getIdentifier(
                    if (mutedPlayers[player] == true) "mute" else "unmute",
                    "drawable",
                    context.packageName
                )
            )
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(3, Color.BLACK)
                setColor(Color.WHITE)
            }

            val buttonSize = (24 * context.resources.displayMetrics.density).toInt()
            layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM or Gravity.END).apply {
                bottomMargin = (50 * context.resources.displayMetrics.density).toInt()
                marginEnd = (16 * context.resources.displayMetrics.density).toInt()
                marginStart = (16 * context.resources.displayMetrics.density).toInt()
            }
            // Hidden until the load job has bound the player, so it cannot be tapped before media
            // is set.
            visibility = View.GONE

            setOnClickListener { toggleMute(this, videoAd, cliUbid, player) }
        }

        // Prepares the ad video off the main thread, then binds the player to its view
        val loadJob = coroutineScope.launch(Dispatchers.IO) {
            // Only building the MediaItem runs on IO; all player and view calls are made inside
            // the Main block, since views must be touched on the main thread.
            val mediaItem = MediaItem.fromUri(videoAd.elements.value)
            withContext(Dispatchers.Main) {
                player.setMediaItem(mediaItem)
                player.volume = if (mutedPlayers[player] == true) 0f else 1f
                player.prepare()
                player.playWhenReady = true
                playerView.player = player
                // Registering here rather than at creation means playExclusive and cleanupPlayer
                // see the player only once it is loaded.
                playerByView[playerView] = player
                muteButton.visibility = View.VISIBLE
            }
        }
        // Kept so releasePlayerView and releaseAllPlayers can cancel a load still in progress.
        playbackJobs[playerView] = loadJob

        setupPlayerView(videoAd, cliUbid, playerView, onOpenInApp, player)

        return FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
            addView(playerView, FrameLayout.LayoutParams(widthPx, heightPx).apply { gravity = Gravity.CENTER })
            // addView with explicit params replaces the layoutParams set inside apply, so the
            // button ends up 90 by 90 pixels with margins in raw pixels.
            addView(muteButton, FrameLayout.LayoutParams(90, 90).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = 26
                rightMargin = 10
            })
        }
    }

    /**
     * Same player setup as createAdLayout, with no click handler on the view, plus a detach
     * listener on the view and a mute button built by ButtonFactory.
     */
    fun createInlineAdLayout(
        context: Context,
        videoAd: VideoAd,
        width: Int,
        height: Int,
        cliUbid: String
    ): FrameLayout {
        // Apply density scaling to sizes
        val widthPx = ButtonFactory.dpToPx(context, width)
        // Height is scaled inline by density, so 180 dp at density 2 gives 360 px; width goes
        // through ButtonFactory.dpToPx.
        val heightPx = (height * context.resources.displayMetrics.density).toInt()

        // Create player and view
        val player = ExoPlayer.Builder(context).build()
        val playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER)
            useController = false
        }

        // Register player and state
        players.add(player)
        mutedPlayers[player] = true
        visibleStates[player] = false
        pausedByVisibility[player] = false

        // Kept in attachListeners so every release path can remove it again.
        val detachListener = PlayerDetachListener(this, playerView)
        playerView.addOnAttachStateChangeListener(detachListener)
        attachListeners[playerView] = detachListener

        // Mute button setup
        val buttonSizePx = (36 * context.resources.displayMetrics.density).toInt()
        val drawableRes = context.resources.getIdentifier(
            if (mutedPlayers[player] == true) "mute" else "unmute",
            "drawable",
            context.packageName
        )
        val clickAreaSizePx = (40 * context.resources.displayMetrics.density).toInt()
        val marginPx = (10 * context.resources.displayMetrics.density).toInt()
        // mButton is a single field shared by every inline layout. Each call overwrites it, so the
        // click toggles this layout's own button, held below.
        lateinit var muteButton: ImageButton
        mButton = ButtonFactory.createImageButton(
            context,
            drawableRes,
            buttonSizePx,
            Gravity.BOTTOM or Gravity.RIGHT,
            0,
            marginPx,
            clickAreaSizePx,
            { toggleMute(muteButton, videoAd, cliUbid, player) },
        )
        mButton.visibility = View.GONE

        // Load video
        muteButton = mButton
        // Same load sequence as in createAdLayout, ending with the button shown.
        val loadJob = coroutineScope.launch(Dispatchers.IO) {
            val mediaItem = MediaItem.fromUri(videoAd.elements.value)
            withContext(Dispatchers.Main) {
                player.setMediaItem(mediaItem)
                player.volume = if (mutedPlayers[player] == true) 0f else 1f
                player.prepare()
                player.playWhenReady = true
                playerView.player = player
                playerByView[playerView] = player
                muteButton.visibility = View.VISIBLE
            }
        }
        playbackJobs[playerView] = loadJob

        // Setup scroll tracking and impression logic
        attachScrollListener(playerView, player)
        // Impression listener kept for removal, as in setupPlayerView.
        val preDrawListener = ImpressionPreDrawListener(playerView, this, videoAd, cliUbid)
        playerView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        preDrawListeners[playerView] = preDrawListener

        // Build final layout
        val frameLayout = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
            addView(playerView, FrameLayout.LayoutParams(widthPx, heightPx).apply {
                gravity = Gravity.CENTER
            })
            // Any layout params the button had are replaced by these 90 by 90 pixel ones.
            addView(mButton, FrameLayout.LayoutParams(90, 90).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = 26
                rightMargin = 10
            })
        }

        return frameLayout
    }

    /**
     * Per-view stop for callers, ignored once releaseSafely has run. The player is halted first,
     * then releasePlayerView unbinds and frees it.
     */
    fun stopPlayer(playerView: PlayerView?) {
        if (released.get()) return
        playerView?.let {
            try {
                it.player?.apply {
                    playWhenReady = false
                    stop()
                    clearVideoSurface()
                }
            } catch (e: IllegalStateException) {
                // Handler thread is dead, skip
            }
            releasePlayerView(it)
        }
    }

    /**
     * Tears down one view: it cancels the load, removes the listeners, unbinds the player and
     * releases it. If the load has not finished the view has no mapped player, so only the job and
     * listeners go and the player stays in players until a full release.
     */
    fun releasePlayerView(playerView: PlayerView?) {
        playerView?.let {
            try {
                playbackJobs.remove(it)?.cancel()
                removeScrollListener(it)
                removePreDrawListener(it)
                removeAttachListener(it)

                // Takes viewLock then visibilityLock, so the scroll listener cannot change this
                // player's visibility state while it is being released.
                synchronized(viewLock) {
                    val player = playerByView.remove(it)
                    it.player = null
                    player?.let { p -> synchronized(visibilityLock) { releaseExoPlayer(p) } }
                }
            } catch (e: Exception) {
                reportError("releasePlayer failed: ${e.message}", ErrorType.UNKNOWN, e)
            }
        }
    }

    /**
     * Pauses every loaded player bound to another view, then plays the one for playerView; a view
     * still loading has no entry, so nothing starts for it. These pauses leave pausedByVisibility
     * unset, so scrolling never resumes those players.
     */
    fun playExclusive(playerView: PlayerView) {
        synchronized(viewLock) {
            playerByView.forEach { (view, player) ->
                if (view != playerView) {
                    try {
                        player.pause()
                    } catch (e: IllegalStateException) {
                        reportError("Cannot pause released player during exclusive play: ${e.message}", ErrorType.UNKNOWN, e)
                    }
                }
            }
            try {
                playerByView[playerView]?.play()
            } catch (e: IllegalStateException) {
                reportError("Cannot play released player during exclusive play: ${e.message}", ErrorType.UNKNOWN, e)
            }
        }
    }

    /**
     * compareAndSet lets only the first call run the release; later calls return at once. If the
     * full release throws, clearAllState makes a second pass that also clears errorCallback.
     */
    fun releaseSafely() {
        if (released.compareAndSet(false, true)) {
            try {
                releaseAllPlayers()
            } catch (e: IllegalStateException) {
                reportError("Handler thread is dead, performing minimal cleanup: ${e.message}", ErrorType.UNKNOWN, e)
                clearAllState()
            } catch (e: Exception) {
                reportError("Error during safe release: ${e.message}", ErrorType.UNKNOWN, e)
                clearAllState()
            }
        }
    }

    /**
     * Order matters: jobs are cancelled first so no load binds a player during release, views are
     * unbound, each player is released, and only then are all maps emptied.
     */
    private fun releaseAllPlayers() {
        try {
            try {
                playbackJobs.values.forEach { it.cancel() }
                playbackJobs.clear()
            } catch (e: IllegalStateException) {
                playbackJobs.clear()
            } catch (e: Exception) {
                playbackJobs.clear()
            }

            try {
                playerByView.keys.forEach { view ->
                    try {
                        view.player = null
                    } catch (e: IllegalStateException) {
                        reportError("Handler thread is dead, skipping playerView.player = null: ${e.message}", ErrorType.UNKNOWN, e)
                    } catch (e: Exception) {
                        reportError("Error setting playerView.player = null: ${e.message}", ErrorType.UNKNOWN, e)
                    }
                }
            } catch (e: IllegalStateException) {
                reportError("Handler thread is dead, skipping all playerView operations: ${e.message}", ErrorType.UNKNOWN, e)
            } catch (e: Exception) {
                reportError("Error iterating playerMap: ${e.message}", ErrorType.UNKNOWN, e)
            }

            // Iterates a copy because releaseExoPlayer, through cleanupPlayer, removes each player
            // from players.
            players.toList().forEach { player ->
                releaseExoPlayer(player)
            }

            // Ensure player references to views are cleared
            playerByView.keys.forEach { view ->
                try {
                    view.player = null
                } catch (e: Exception) {
                    reportError("Error setting playerView.player = null: ${e.message}", ErrorType.UNKNOWN, e)
                }
            }

            playerByView.clear()
            // Views whose load never finished still hold their listeners; they are taken off here.
            scrollListeners.keys.forEach { removeScrollListener(it) }
            preDrawListeners.keys.forEach { removePreDrawListener(it) }
            attachListeners.keys.forEach { removeAttachListener(it) }
            scrollListeners.clear()
            preDrawListeners.clear()
            attachListeners.clear()
            playerListeners.clear()
            mutedPlayers.clear()
            visibleStates.clear()
            pausedByVisibility.clear()
            // Observers lose their error callback before the map is cleared, as in cleanupPlayer.
            lifecycleObservers.forEach { it.value.errorCallback = null }
            lifecycleObservers.clear()
            players.clear()
        } catch (e: Exception) {
            reportError("Error in releaseAllPlayers: ${e.message}", ErrorType.UNKNOWN, e)
        }
    }

    /**
     * Fallback release that ends with every map empty and errorCallback null, so any later error
     * from this manager goes unreported.
     */
    private fun clearAllState() {
        try {
            // Release players and their states
            players.toList().forEach { player ->
                releaseExoPlayer(player)
            }

            // Maps are cleared under the same locks the view and visibility code use, viewLock
            // first as in releasePlayerView.
            synchronized(viewLock) {
                playbackJobs.clear()
                playerByView.clear()

                // Remove all listeners
                scrollListeners.keys.forEach { removeScrollListener(it) }
                scrollListeners.clear()

                preDrawListeners.keys.forEach { removePreDrawListener(it) }
                preDrawListeners.clear()

                attachListeners.keys.forEach { removeAttachListener(it) }
                attachListeners.clear()

                playerListeners.keys.forEach { removePlayerListener(it) }
                playerListeners.clear()
            }

            synchronized(visibilityLock) {
                mutedPlayers.clear()
                visibleStates.clear()
                pausedByVisibility.clear()
                lifecycleObservers.forEach { it.value.errorCallback = null }
                lifecycleObservers.clear()
            }

            players.clear()
            errorCallback = null
        } catch (e: Exception) {
            reportError("Error during guaranteed cleanup: ${e.message}", ErrorType.UNKNOWN, e)

            // Fail-safe: Try to clear all regardless of exceptions
            try {
                // If a step above threw, the maps are still emptied here without touching players
                // or listeners again.
                players.clear()
                playerByView.clear()
                playbackJobs.clear()
                scrollListeners.clear()
                preDrawListeners.clear()
                attachListeners.clear()
                playerListeners.clear()
                mutedPlayers.clear()
                visibleStates.clear()
                pausedByVisibility.clear()
                lifecycleObservers.clear()
                errorCallback = null
            } catch (ex: Exception) {
                reportError("Error during force cleanup: ${ex.message}", ErrorType.UNKNOWN, ex)
            }
        }
    }
}
