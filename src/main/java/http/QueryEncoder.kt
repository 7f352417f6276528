package http

import java.net.URLEncoder

/** Writes one query entry as URL-encoded key=value; a list value as one pair per element. */
object QueryEncoder {
    fun encode(entry: Map.Entry<String, Any?>): String {
        val value = entry.value
        // A list gives one pair per element under the same key. For example, brands[] with [b1,
        // b2] becomes brands%5B%5D=b1&brands%5B%5D=b2.
        return if (value is List<*>) value.joinToString("&") { pair(entry.key, it) } else pair(entry.key, value)
    }

    /**
     * A null value is sent as the text "null", because toString is called on it.
     */
    private fun pair(key: String, value: Any?): String =
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value.toString(), "UTF-8")}"
}
