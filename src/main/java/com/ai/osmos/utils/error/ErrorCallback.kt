/*
 * A single-method callback receiving a nullable error code, message and throwable.
 */
package com.ai.osmos.utils.error

fun interface ErrorCallback {
    fun onError(errorCode: String?, errorMessage: String?, throwable: Throwable?)
}
