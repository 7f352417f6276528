/*
 * Rebuilds a VideoProgressData from WorkManager Data; only uclid and cli_ubid are required, and
 * the other keys fall back to defaults.
 */
package ad.events

import androidx.work.Data

internal object VideoProgressDataParser {
    // Returns null when a required field is missing or the data can't be read.
    fun fromData(data: Data): VideoProgressData? {
        return try {
            // Without a stored timestamp, each parse takes the current time, so the same input can
            // yield different timestamps.
            VideoProgressData(
                uclid = data.getString("uclid") ?: return null,
                cliUbid = data.getString("cli_ubid") ?: return null,
                videoViewSec = data.getFloat("video_view_sec", 0f),
                videoDurationSec = data.getFloat("video_duration_sec", 0f),
                position = data.getInt("position", 1),
                timestamp = data.getLong("timestamp", System.currentTimeMillis()),
                attemptCount = data.getInt("attempt_count", 0),
                maxRetries = data.getInt("max_retries", 3)
            )
        } catch (e: Exception) {
            // Exceptions thrown while reading are not passed on to the caller.
            null
        }
    }
}
