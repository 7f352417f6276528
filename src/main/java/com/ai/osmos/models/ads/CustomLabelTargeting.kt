/*
 * Holds up to five custom label lists under internal keys, and toMap renames each one to its
 * f.custom_label_N request key. The create factory is the only way to build one, and it copies
 * each non-null list. toMap drops any entry that is null or an empty list, so an object made with
 * no arguments yields an empty map.
 */
package com.ai.osmos.models.ads

import androidx.annotation.Keep

/**
 * Custom label targeting.
 * Targets ads based on product custom labels.
 */
@Keep
class CustomLabelTargeting private constructor(
    private val params: Map<String, Any?>
) : TargetingParams {

    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        (params["customLabel0"] as? List<*>)?.let {
            // The safe cast skips nulls, and the check skips empty lists, e.g. customLabel2 =
            // emptyList() produces no f.custom_label_2 key.
            if (it.isNotEmpty()) result["f.custom_label_0"] = it
        }
        (params["customLabel1"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.custom_label_1"] = it
        }
        (params["customLabel2"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.custom_label_2"] = it
        }
        (params["customLabel3"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.custom_label_3"] = it
        }
        (params["customLabel4"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.custom_label_4"] = it
        }

        // A new map is built on each call, so callers that cast and change it do not affect this
        // object's params.
        return result
    }

    companion object {
        /**
         * Null arguments are left out of the request; list factories copy their argument.
         */
        fun create(
            customLabel0: List<String>? = null,
            customLabel1: List<String>? = null,
            customLabel2: List<String>? = null,
            customLabel3: List<String>? = null,
            customLabel4: List<String>? = null
        ) = CustomLabelTargeting(
            mapOf(
                "customLabel0" to customLabel0?.toList(),
                "customLabel1" to customLabel1?.toList(),
                "customLabel2" to customLabel2?.toList(),
                "customLabel3" to customLabel3?.toList(),
                "customLabel4" to customLabel4?.toList()
            )
        )
    }
}
