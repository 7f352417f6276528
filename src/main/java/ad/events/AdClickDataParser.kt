package ad.events

import androidx.work.Data

internal object AdClickDataParser {
    // Returns null when a required field is missing or the data can't be read.
    fun fromData(data: Data): AdClickData? {
        // Optional fields fall back to defaults: position 1, attempt_count 0, max_retries 3,
        // timestamp the parse time.
        return try {
            AdClickData(
                uclid = data.getString("uclid") ?: return null,
                cliUbid = data.getString("cli_ubid") ?: return null,
                position = data.getInt("position", 1),
                timestamp = data.getLong("timestamp", System.currentTimeMillis()),
                attemptCount = data.getInt("attempt_count", 0),
                maxRetries = data.getInt("max_retries", 3)
            )
        } catch (e: Exception) {
            // Any read failure is reported the same way as a missing uclid or cli_ubid.
            null
        }
    }
}
