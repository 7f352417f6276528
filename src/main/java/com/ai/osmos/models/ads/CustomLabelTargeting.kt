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

    companion object
}
