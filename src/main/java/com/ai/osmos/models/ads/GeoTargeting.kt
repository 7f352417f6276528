package com.ai.osmos.models.ads

import androidx.annotation.Keep

/**
 * Geo-targeting based on location.
 * Targets ads based on geographic location, store IDs, or networks.
 */
@Keep
class GeoTargeting private constructor(
    private val params: Map<String, Any?>
) : TargetingParams {

    /**
     * Store IDs and networks are sent only as non-empty lists.
     */
    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        (params["storeIds"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.store_id"] = it
        }
        (params["networks"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.network"] = it
        }
        // These scalar fields are passed through whenever non-null, with no type or emptiness
        // check.
        params["city"]?.let { result["f.city"] = it }
        params["state"]?.let { result["f.state"] = it }
        params["country"]?.let { result["f.country"] = it }

        return result
    }

    companion object {
        /**
         * Null arguments are left out of the request; list factories copy their argument.
         */
        fun create(
            storeIds: List<String>? = null,
            networks: List<String>? = null,
            city: String? = null,
            state: String? = null,
            country: String? = null
        ) = GeoTargeting(
            mapOf(
                "storeIds" to storeIds?.toList(),
                "networks" to networks?.toList(),
                "city" to city,
                "state" to state,
                "country" to country
            )
        )
    }
}
