/*
 * Maps catalog fields to f.-prefixed request keys. The single strings (SKU, category id and the
 * three category levels) are copied whenever they are non-null, while the brand and udp lists are
 * added only when non-empty. Values are fixed once by create, which copies the lists, and toMap
 * builds a new map on each call.
 */
package com.ai.osmos.models.ads

import androidx.annotation.Keep

/**
 * Merchandise targeting for product catalog-based fields.
 * Targets ads based on product SKU, category, brands, etc.
 */
@Keep
class MerchandiseTargeting private constructor(
    private val params: Map<String, Any?>
) : TargetingParams {

    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        // Only null is filtered for the string fields, so an empty string is still sent; unlike
        // the list fields, there is no emptiness check.
        params["skuId"]?.let { result["f.sku_id"] = it }
        params["categoryId"]?.let { result["f.category_id"] = it }
        (params["brands"] as? List<*>)?.let {
            // For example, brands = listOf("a") gives f.brand = [a], while brands = emptyList()
            // adds nothing.
            if (it.isNotEmpty()) result["f.brand"] = it
        }
        params["categoryL1"]?.let { result["f.category_l1"] = it }
        params["categoryL2"]?.let { result["f.category_l2"] = it }
        params["categoryL3"]?.let { result["f.category_l3"] = it }
        (params["udps"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.udp"] = it
        }

        return result
    }

    companion object {
        /**
         * Null arguments are left out of the request; list factories copy their argument.
         */
        fun create(
            skuId: String? = null,
            categoryId: String? = null,
            brands: List<String>? = null,
            categoryL1: String? = null,
            categoryL2: String? = null,
            categoryL3: String? = null,
            udps: List<String>? = null
        ) = MerchandiseTargeting(
            mapOf(
                "skuId" to skuId,
                "categoryId" to categoryId,
                "brands" to brands?.toList(),
                "categoryL1" to categoryL1,
                "categoryL2" to categoryL2,
                "categoryL3" to categoryL3,
                "udps" to udps?.toList()
            )
        )
    }
}
