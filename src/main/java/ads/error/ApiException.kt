package ads.error

/**
 * Message reads "errorCode: errorMessage"; e, when given, becomes the cause.
 */
class ApiException(val errorCode: String, val errorMessage: String, e: Exception?) : Exception("$errorCode: $errorMessage", e) {
    constructor(errorType: ErrorType) : this(errorType.errorCode, errorType.errorMessage, null)

    companion object {
        /** An ApiException of the given type whose message is customMessage, with the given cause. */
        fun unknownException(error: ErrorType, customMessage: String, cause: Exception?): ApiException =
            ApiException(error.errorCode, customMessage, cause)
    }
}
