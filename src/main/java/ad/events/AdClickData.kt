/*
 * Immutable record of one ad click: identifiers, position, timestamp and retry counters.
 */
package ad.events

internal data class AdClickData(
    val uclid: String,
    val cliUbid: String,
    val position: Int,
    val timestamp: Long,
    val attemptCount: Int,
    val maxRetries: Int
)
