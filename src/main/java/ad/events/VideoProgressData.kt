package ad.events

/**
 * videoDurationSec can be 0f, so any ratio of view to duration must handle zero.
 */
internal data class VideoProgressData(
    val uclid: String,
    val cliUbid: String,
    val videoViewSec: Float,
    val videoDurationSec: Float,
    val position: Int,
    val timestamp: Long,
    val attemptCount: Int,
    val maxRetries: Int
)
