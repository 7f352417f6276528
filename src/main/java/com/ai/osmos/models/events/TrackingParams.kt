/*
 * Collects event tracking parameters into a map of string keys to values. The Builder's setters
 * store values under fixed snake_case keys, and `add` or `merge` store values under any key.
 * `build()` and `toMap()` hand out copies of what was collected. The constructor is private, so
 * instances come only from `empty()`, `builder().build()` or `merge()`, and `merge()` never
 * changes the instance it is called on.
 */
package com.ai.osmos.models.events

/**
 * TrackingParams represents a flexible dictionary for event tracking parameters.
 */
class TrackingParams private constructor(private val params: Map<String, Any>) {

    companion object {
        /**
         * Create an empty tracking params instance
         */
        @JvmStatic
        fun empty(): TrackingParams {
            return TrackingParams(emptyMap())
        }

        /**
         * Create a builder for tracking params
         */
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }

    /**
     * Convert to dictionary for API calls
     */
    fun toMap(): Map<String, Any> = params

    /**
     * Merge with another dictionary
     */
    fun merge(other: Map<String, Any>): TrackingParams {
        // Copies into a new map so the receiver keeps its params, and `putAll` lets keys in
        // `other` win. For example, {sku_id=A} merged with {sku_id=B, x=1} gives {sku_id=B, x=1}.
        val mergedMap = params.toMutableMap()
        mergedMap.putAll(other)
        return TrackingParams(mergedMap)
    }

    /**
     * Builder class for constructing TrackingParams
     */
    class Builder {
        /**
         * Every setter writes here, so a repeated key keeps only its last value, and `add` or
         * `merge` can overwrite the named keys.
         */
        private val parameters = mutableMapOf<String, Any>()
        
        fun skuId(value: String): Builder {
            parameters["sku_id"] = value
            return this
        }
        
        fun productPrices(value: String?): Builder {
            // A null value is skipped rather than stored, so any earlier value for this key is
            // kept.
            value?.let { parameters["product_prices"] = it }
            return this
        }
        
        fun productQuantities(value: String): Builder {
            parameters["product_quantities"] = value
            return this
        }
        
        fun sellerId(value: String?): Builder {
            value?.let { parameters["seller_id"] = it }
            return this
        }
        
        fun storeId(value: String): Builder {
            parameters["store_id"] = value
            return this
        }
        
        fun uclid(value: String): Builder {
            parameters["uclid"] = value
            return this
        }
        
        fun position(value: Int?): Builder {
            // Same as `productPrices` and `sellerId`: a null position leaves the map untouched.
            if (value != null) parameters["position"] = value
            return this
        }

        fun videoViewSec(value: Float): Builder {
            parameters["video_view_sec"] = value
            return this
        }

        fun videoDurationSec(value: Float): Builder {
            parameters["video_duration_sec"] = value
            return this
        }

        fun actionType(value: VideoActionType): Builder {
            // Stores the enum's string form, so PAUSE is stored as "pause", not as the enum
            // itself.
            parameters["action_type"] = value.actionType
            return this
        }

        fun source(value: String): Builder {
            parameters["source"] = value
            return this
        }

        fun add(key: String, value: Any): Builder {
            parameters[key] = value
            return this
        }

        fun merge(dictionary: Map<String, Any>): Builder {
            // Uses the same rule as `TrackingParams.merge`: entries in `dictionary` replace
            // existing keys.
            dictionary.forEach { (key, value) ->
                parameters[key] = value
            }
            return this
        }

        /**
         * Build a dictionary from the builder params
         */
        fun toMap(): Map<String, Any> = parameters.toMap()

        /**
         * Build a TrackingParams object from the builder params
         */
        fun build(): TrackingParams = TrackingParams(parameters.toMap())
    }
}
