/*
 * Drives an ExoPlayer from a LifecycleOwner: pauses it on pause, plays it on resume, and on
 * destroy releases it and removes this observer. A thrown exception is converted into an
 * ApiException of type UNKNOWN and handed to errorCallback, if one is set. The callback is cleared
 * on destroy in every case.
 */
package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import ads.error.ApiException
import ads.error.ErrorType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Lifecycle observer for video player (exoPlayer) to handle activity lifecycle events
 */
class VideoPlayerLifecycleObserver(
    private val player: ExoPlayer,
    internal var errorCallback: ErrorCallback?
) : DefaultLifecycleObserver {
    override fun onPause(owner: LifecycleOwner) {
        try {
            // Catching IllegalStateException only means that other exception types escape this
            // handler.
            player.pause()
        } catch (exception: IllegalStateException) {
            val apiException = ApiException.unknownException(
                error = ErrorType.UNKNOWN,
                customMessage = exception.message.toString(),
                cause = exception
            )
            // Safe-call: when no callback is set, the error is silently dropped.
            errorCallback?.onError(apiException.errorCode, apiException.errorMessage, apiException)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        try {
            player.play()
        } catch (exception: IllegalStateException) {
            val apiException = ApiException.unknownException(
                error = ErrorType.UNKNOWN,
                customMessage = exception.message.toString(),
                cause = exception
            )
            errorCallback?.onError(apiException.errorCode, apiException.errorMessage, apiException)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        try {
            // Release comes before removeObserver; an exception from release jumps to the catch
            // block and leaves the observer registered.
            player.release()
            owner.lifecycle.removeObserver(this)
        } catch (exception: Exception) {
            // This catch covers every Exception, which is broader than the IllegalStateException
            // caught in pause and resume.
            val apiException = ApiException.unknownException(
                error = ErrorType.UNKNOWN,
                customMessage = exception.message.toString(),
                cause = exception
            )
            errorCallback?.onError(apiException.errorCode, apiException.errorMessage, apiException)
        } finally {
            // The callback is cleared in finally, so it is dropped even when release or removal
            // failed.
            this.errorCallback = null
        }
    }
}
