package ad.events

import androidx.work.Data

internal object ImpressionDataParser {
    // Returns null when a required field is missing or the data can't be read.
    fun fromData(data: Data): ImpressionData? {
        // The ?: return null inside the constructor call exits fromData before any object is
        // built.
        return try {
            ImpressionData(
                uclid = data.getString("uclid") ?: return null,
                cliUbid = data.getString("cli_ubid") ?: return null,
                position = data.getInt("position", 1),
                timestamp = data.getLong("timestamp", System.currentTimeMillis()),
                attemptCount = data.getInt("attempt_count", 0),
                maxRetries = data.getInt("max_retries", 3)
            )
        } catch (e: Exception) {
            // Callers can't tell a bad field from a missing one; both give null.
            null
        }
    }
}
