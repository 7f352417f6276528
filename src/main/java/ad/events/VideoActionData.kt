/*
 * Immutable record of one video action: its VideoActionType, seconds viewed, position, timestamp
 * and retry counters.
 */
package ad.events

import com.ai.osmos.models.events.VideoActionType

internal data class VideoActionData(
    val uclid: String,
    val cliUbid: String,
    val actionType: VideoActionType,
    val videoViewSec: Float,
    val position: Int,
    val timestamp: Long,
    val attemptCount: Int,
    val maxRetries: Int
)
