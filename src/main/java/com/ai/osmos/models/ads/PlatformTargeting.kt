package com.ai.osmos.models.ads

import androidx.annotation.Keep

/**
 * Targeting based on platform (device type).
 * Targets ads based on the device type.
 */
@Keep
class PlatformTargeting private constructor(
    private val params: Map<String, Any?>
) : TargetingParams {

    /**
     * Device is sent as "f.device" when non-null; otherwise the map is empty.
     */
    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        params["device"]?.let { result["f.device"] = it }

        return result
    }

    companion object {
        fun device(device: String) = PlatformTargeting(mapOf("device" to device))
    }
}
