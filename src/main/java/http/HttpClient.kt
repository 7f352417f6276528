package http

import ad.json.HttpMethod
import ads.error.ApiException
import ads.error.ErrorType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends one request off the main thread. The answer's body text comes back under
 * "response" -> "data"; a failed request or a non-2xx status throws ApiException.
 */
class HttpClient {
    suspend fun request(method: HttpMethod, url: String, body: Map<String, Any?>?): Map<String, Any?> =
        withContext(Dispatchers.IO) {
            try {
                // An https:// URL opens an HttpsURLConnection, a subclass of HttpURLConnection.
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = method.name
                    if (body != null) {
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        // The body is written as one JSON object. use closes the stream, and the
                        // default String.toByteArray encoding is UTF-8.
                        connection.outputStream.use { it.write(JSONObject(body).toString().toByteArray()) }
                    }
                    // Reading responseCode is what sends the request. A status outside 200..299
                    // throws before inputStream is read, because inputStream throws for error
                    // statuses.
                    val status = connection.responseCode
                    if (status !in 200..299) {
                        throw ApiException.unknownException(ErrorType.NETWORK_FAILURE, "HTTP $status from $url", null)
                    }
                    val data = connection.inputStream.bufferedReader().use { it.readText() }
                    mapOf("response" to mapOf("data" to data))
                } finally {
                    // Runs on success and on every throw, after the body text has been fully read.
                    connection.disconnect()
                }
            } catch (e: ApiException) {
                // The status check's ApiException is rethrown unchanged, so the catch below does
                // not wrap it a second time.
                throw e
            } catch (e: Exception) {
                // Any other failure (malformed URL, refused connection, I/O) becomes
                // NETWORK_FAILURE. A null message falls back to that type's errorMessage.
                throw ApiException.unknownException(ErrorType.NETWORK_FAILURE, e.message ?: ErrorType.NETWORK_FAILURE.errorMessage, e)
            }
        }
}
