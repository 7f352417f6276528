// Stand-in for androidx.media3.common.PlaybackException (not served by Maven Central here): a player error with its code.
package androidx.media3.common

open class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        /**
         * Media3 numbers this 2001; the codes here differ.
         */
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 1
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2
        const val ERROR_CODE_PARSING_CONTAINER_MALFORMED = 3
        const val ERROR_CODE_PARSING_MANIFEST_MALFORMED = 4
        const val ERROR_CODE_DECODER_INIT_FAILED = 5
        const val ERROR_CODE_AUDIO_TRACK_INIT_FAILED = 6
        const val ERROR_CODE_DRM_SYSTEM_ERROR = 7
    }
}
