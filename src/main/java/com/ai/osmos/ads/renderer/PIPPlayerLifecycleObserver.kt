/*
 * Ties an ExoPlayer to a LifecycleOwner's events: pause on pause, play on resume, and release plus
 * unregistering on destroy. A failure is wrapped in an ApiException of type UNKNOWN and passed to
 * errorCallback, if one is set.
 */
package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import ads.error.ApiException
import ads.error.ErrorType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Lifecycle observer for PIP player to handle activity lifecycle events
 */
class PIPPlayerLifecycleObserver(
    private val player: ExoPlayer,
    internal var errorCallback: ErrorCallback?
) : DefaultLifecycleObserver {
    /**
     * Only IllegalStateException is caught here, so any other exception from pause propagates to
     * the lifecycle dispatcher.
     */
    override fun onPause(owner: LifecycleOwner) {
        try {
            player.pause()
        } catch (exception: IllegalStateException) {
            // message.toString() turns a null message into the text "null" rather than failing.
            val apiException = ApiException.unknownException(
                error = ErrorType.UNKNOWN,
                customMessage = exception.message.toString(),
                cause = exception
            )
            errorCallback?.onError(apiException.errorCode, apiException.errorMessage, apiException)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        try {
            // As in onPause, only IllegalStateException from play is reported through the
            // callback.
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
            player.release()
            // Unregistering after release stops further events from reaching a released player; if
            // release throws, this call is skipped.
            owner.lifecycle.removeObserver(this)
        } catch (exception: Exception) {
            val apiException = ApiException.unknownException(
                error = ErrorType.UNKNOWN,
                customMessage = exception.message.toString(),
                cause = exception
            )
            errorCallback?.onError(apiException.errorCode, apiException.errorMessage, apiException)
        } finally {
            // The finally block runs on both the success path and the failure path, so the
            // observer never holds the callback after destroy.
            this.errorCallback = null
        }
    }
}
