/*
 * Rebuilds a VideoActionData from WorkManager Data by matching the stored action_type string to a
 * VideoActionType constant.
 */
package ad.events

import androidx.work.Data

import com.ai.osmos.models.events.VideoActionType

internal object VideoActionDataParser {
    // Returns null when a required field is missing, the action type is unknown,
    // or the data can't be read.
    fun fromData(data: Data): VideoActionData? {
        return try {
            // The action type is read first, so a missing or unknown type returns null before the
            // ids are read.
            val actionTypeString = data.getString("action_type") ?: return null
            // Case-sensitive exact match; the first constant whose actionType equals the string
            // wins.
            val actionType = VideoActionType.values().find { 
                it.actionType == actionTypeString 
            } ?: return null
            
            // Absent optional keys default to 0 seconds viewed, position 1, the current time, 0
            // attempts and 3 retries.
            VideoActionData(
                uclid = data.getString("uclid") ?: return null,
                cliUbid = data.getString("cli_ubid") ?: return null,
                actionType = actionType,
                videoViewSec = data.getFloat("video_view_sec", 0f),
                position = data.getInt("position", 1),
                timestamp = data.getLong("timestamp", System.currentTimeMillis()),
                attemptCount = data.getInt("attempt_count", 0),
                maxRetries = data.getInt("max_retries", 3)
            )
        } catch (e: Exception) {
            null
        }
    }
}
