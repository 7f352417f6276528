// Stand-in for androidx.media3.exoplayer.ExoPlayer (not served by Maven Central here): a player that decodes nothing and plays a nominal length of time.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import android.view.TextureView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.util.concurrent.CopyOnWriteArrayList

/** Every media item "plays" for this long; no media is fetched or decoded. */
const val NOMINAL_DURATION_MS = 10_000L

private const val TIME_UNSET = Long.MIN_VALUE + 1

interface ExoPlayer : Player {

    class Builder(private val context: Context) {
        /**
         * The context is ignored; the Media3 builder makes a player that decodes media.
         */
        fun build(): ExoPlayer = StandInExoPlayer()
    }

    companion object {
        const val STATE_READY = Player.STATE_READY
        const val STATE_ENDED = Player.STATE_ENDED
    }
}

/**
 * prepare() with a media item makes it READY; it plays while playWhenReady is set and it is READY,
 * its position running on SystemClock.uptimeMillis() from the last play or seek. Reaching the
 * nominal duration ends it (STATE_ENDED) through a post on the looper it was built on. After
 * release() every call does nothing.
 */
class StandInExoPlayer internal constructor() : ExoPlayer {

    /** Its listeners; a test may hand them a PlaybackException through onPlayerError. */
    val listeners = CopyOnWriteArrayList<Player.Listener>()

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val endCheck = Runnable { checkEnded() }
    private var released = false
    private var mediaItem: MediaItem? = null
    private var positionMs = 0L
    private var playingSince = 0L
    private val pendingEvents = ArrayDeque<(Player.Listener) -> Unit>()
    private var delivering = false

    override var playbackState = Player.STATE_IDLE
        private set

    override var isPlaying = false
        private set

    override var playWhenReady = false
        set(value) {
            field = value
            update(playbackState)
        }

    override var volume = 1f

    override val currentPosition: Long
        get() = if (isPlaying) minOf(positionMs + SystemClock.uptimeMillis() - playingSince, duration) else positionMs

    override val duration: Long
        get() = if (mediaItem != null) NOMINAL_DURATION_MS else TIME_UNSET

    override val currentMediaItem: MediaItem?
        get() = mediaItem

    override fun setMediaItem(mediaItem: MediaItem) {
        if (released) return
        this.mediaItem = mediaItem
        positionMs = 0L
        playingSince = SystemClock.uptimeMillis()
        update(playbackState)
    }

    /** READY comes through a post on the player's looper, as the real player reports its states. */
    override fun prepare() {
        // Goes straight to READY; Media3 reports BUFFERING first.
        if (mediaItem != null) handler.post { if (mediaItem != null) update(Player.STATE_READY) }
    }

    override fun play() {
        playWhenReady = true
    }

    override fun pause() {
        playWhenReady = false
    }

    override fun stop() {
        update(Player.STATE_IDLE)
    }

    override fun seekTo(positionMs: Long) {
        if (released || mediaItem == null) return
        val wasEnded = playbackState == Player.STATE_ENDED
        this.positionMs = positionMs.coerceIn(0L, duration)
        playingSince = SystemClock.uptimeMillis()
        update(if (wasEnded) Player.STATE_READY else playbackState)
    }

    override fun release() {
        if (released) return
        update(Player.STATE_IDLE)
        released = true
        listeners.clear()
    }

    override fun addListener(listener: Player.Listener) {
        if (!released) listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun clearVideoSurface() {}

    /**
     * Empty: no video is drawn, unlike ExoPlayer, which renders to the surface it is given.
     */
    override fun setVideoSurfaceView(surfaceView: SurfaceView?) {}

    override fun setVideoTextureView(textureView: TextureView?) {}

    private fun checkEnded() {
        if (isPlaying && currentPosition >= duration) update(Player.STATE_ENDED)
    }

    /** Moves to newState, works out isPlaying again and tells the listeners what changed. */
    private fun update(newState: Int) {
        if (released) return
        val wasPlaying = isPlaying
        positionMs = currentPosition
        playingSince = SystemClock.uptimeMillis()
        val stateChanged = newState != playbackState
        playbackState = newState
        val playing = playWhenReady && playbackState == Player.STATE_READY
        isPlaying = playing
        handler.removeCallbacks(endCheck)
        if (playing) handler.postDelayed(endCheck, duration - positionMs)
        if (stateChanged) pendingEvents.add { it.onPlaybackStateChanged(newState) }
        if (playing != wasPlaying) pendingEvents.add { it.onIsPlayingChanged(playing) }
        deliverEvents()
    }

    /**
     * Events raised while listeners are being told (a listener calling back into the player) wait
     * until the earlier ones are delivered, so every listener hears the changes in order.
     */
    private fun deliverEvents() {
        if (delivering) return
        delivering = true
        try {
            while (pendingEvents.isNotEmpty()) {
                val next = pendingEvents.removeFirst()
                listeners.forEach(next)
            }
        } finally {
            pendingEvents.clear()
            delivering = false
        }
    }
}
