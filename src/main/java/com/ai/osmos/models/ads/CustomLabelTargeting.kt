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

    /**
     * Maps customLabel0..4 to f.custom_label_0..4. Each label is sent only when it is a non-empty
     * list; others are dropped, so the result may be empty.
     */
    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        (params["customLabel0"] as? List<*>)?.let {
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

        return result
    }

    companion object {
        /**
         * Only non-null arguments become keys.
         */
        fun create(
            customLabel0: List<String>? = null,
            customLabel1: List<String>? = null,
            customLabel2: List<String>? = null,
            customLabel3: List<String>? = null,
            customLabel4: List<String>? = null
        ): CustomLabelTargeting {
            val result = mutableMapOf<String, Any>()
            customLabel0?.let { result["customLabel0"] = it.toList() }
            customLabel1?.let { result["customLabel1"] = it.toList() }
            customLabel2?.let { result["customLabel2"] = it.toList() }
            customLabel3?.let { result["customLabel3"] = it.toList() }
            customLabel4?.let { result["customLabel4"] = it.toList() }
            return CustomLabelTargeting(result.toMap())
        }
    }
}
