/*
 * Lists the SDK's error kinds with the code and message reported for each.
 */
package ads.error

/** The SDK's error kinds, each with the code and message that ApiException carries. */
enum class ErrorType(val errorCode: String, val errorMessage: String) {
    MISSING_CLIENT_ID("MISSING_CLIENT_ID", "Client id is required to build the SDK"),
    ALREADY_INITIALIZED("ALREADY_INITIALIZED", "The SDK global instance is already initialized"),
    NOT_INITIALIZED("NOT_INITIALIZED", "The SDK global instance is not initialized"),
    BAD_URL("BAD_URL", "The request URL is malformed"),
    /**
     * HttpClient raises this both for a non-2xx status and for any exception thrown while sending.
     */
    NETWORK_FAILURE("NETWORK_FAILURE", "The request failed"),
    UNSUPPORTED_IMAGE_FORMAT("UNSUPPORTED_IMAGE_FORMAT", "The image format is not supported"),
    UNSUPPORTED_VIDEO_FORMAT("UNSUPPORTED_VIDEO_FORMAT", "The video format is not supported"),
    EXOPLAYER_UI_MISSING("EXOPLAYER_UI_MISSING", "The video player UI library is missing"),
    HLS_SUPPORT_MISSING("HLS_SUPPORT_MISSING", "HLS playback support is missing"),
    DASH_SUPPORT_MISSING("DASH_SUPPORT_MISSING", "DASH playback support is missing"),
    /**
     * This is the only entry whose code differs from its name: ERROR_UNKNOWN is the same string
     * that AdController passes to onError and that CoroutineErrorHandler reads from here.
     */
    UNKNOWN("ERROR_UNKNOWN", "Unknown error occurred")
}
