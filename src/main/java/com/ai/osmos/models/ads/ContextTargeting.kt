/*
 * Wraps a keyword list in a private map through the keyword factory, and turns it into a request
 * map whose only possible entry is f.keyword, which is left out when the list is empty.
 */
package com.ai.osmos.models.ads

import androidx.annotation.Keep

/**
 * Context targeting based on keywords.
 * Targets ads based on keywords.
 */
@Keep
class ContextTargeting private constructor(
    private val params: Map<String, Any?>
) : TargetingParams {

    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        (params["keyword"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.keyword"] = it
        }

        return result
    }

    companion object {
        /**
         * toList copies the caller's list, so later changes to that list do not reach this object.
         */
        fun keyword(keywords: List<String>) = ContextTargeting(mapOf("keyword" to keywords.toList()))
    }
}
