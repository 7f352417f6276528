package ads.render

import ads.error.ErrorType
import com.ai.osmos.ads.views.BaseAdView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Reports an uncaught exception of the view's coroutines through the view's error callback. */
internal class CoroutineErrorHandler(
    override val key: CoroutineContext.Key<*>,
    private val view: BaseAdView,
) : CoroutineExceptionHandler {
    /**
     * Every exception is reported with the UNKNOWN code, and the exception's own message replaces
     * the default when present. Without a callback, nothing happens.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        view.errorCallback?.onError(
            ErrorType.UNKNOWN.errorCode,
            exception.message ?: ErrorType.UNKNOWN.errorMessage,
            exception,
        )
    }
}
