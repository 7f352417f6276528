/*
 * Runs a suspending block and returns its result, or reports any thrown Exception to the optional
 * ErrorCallback and returns null instead of throwing.
 */
package ads.error

import com.ai.osmos.utils.error.ErrorCallback

object RequestRunner {
    suspend fun <T> execute(errorCallback: ErrorCallback?, function: suspend () -> T): T? {
        try{
            return function.invoke()
        } catch (ex: ApiException){
            errorCallback?.onError(ex.errorCode, ex.errorMessage, ex)
            return null
        } catch (ex: Exception) {
            // Failures other than ApiException get the code ERROR_UNKNOWN, and a fallback message
            // when the exception has none.
            errorCallback?.onError("ERROR_UNKNOWN", ex.message ?: "Unknown error occurred", ex)
            return null
        }
    }
}
