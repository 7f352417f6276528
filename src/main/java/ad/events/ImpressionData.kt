/*
 * Immutable record of one ad impression: identifiers, position, timestamp and retry counters.
 */
package ad.events

internal data class ImpressionData(
    val uclid: String,
    val cliUbid: String,
    val position: Int,
    val timestamp: Long,
    val attemptCount: Int,
    val maxRetries: Int
)
