// Stand-in for androidx.media3.common.Player (not served by Maven Central here): the player calls the SDK makes.
package androidx.media3.common

import android.view.SurfaceView
import android.view.TextureView

interface Player {

    val playbackState: Int
    val isPlaying: Boolean
    var playWhenReady: Boolean
    var volume: Float
    val currentPosition: Long
    val duration: Long
    val currentMediaItem: MediaItem?

    /**
     * The Java-style call form (`setVolume(0f)`) that the Java API gives beside `volume = 0f`; a
     * Kotlin interface needs it spelled out, under another JVM name than the property's setter.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("setVolumeValue")
    fun setVolume(volume: Float) {
        this.volume = volume
    }

    fun setMediaItem(mediaItem: MediaItem)
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun release()
    fun seekTo(positionMs: Long)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun clearVideoSurface()
    fun setVideoSurfaceView(surfaceView: SurfaceView?)
    fun setVideoTextureView(textureView: TextureView?)

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
