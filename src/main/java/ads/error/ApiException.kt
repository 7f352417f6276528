package ads.error

/**
 * Message reads "errorCode: errorMessage"; e, when given, becomes the cause.
 */
class ApiException(val errorCode: String, val errorMessage: String, e: Exception?) : Exception("$errorCode: $errorMessage", e) {
    constructor(errorType: ErrorType) : this(errorType.errorCode, errorType.errorMessage, null)
}
