/*
 * Builds a fixed set of product filter fields and returns it unchanged from toMap, without the
 * f.-prefixed renaming done by the targeting classes. Each single-field factory produces a one- or
 * two-entry map and copies its list arguments. customLabels and create gather only the non-null
 * arguments, so a skipped argument is absent from the map rather than mapped to null. Values are
 * not validated: empty lists and strings are kept, and price bounds stay as the strings given.
 */
package com.ai.osmos.models.ads

import androidx.annotation.Keep

/**
 * Filter for product-based ad targeting.
 * Allows targeting products by category, brand, price, and other attributes.
 */
@Keep
class ProductAdsFilter private constructor(
    private val params: Map<String, Any?>
) {
    /**
     * Returns the stored map itself. The Any? value type comes from the constructor, though every
     * factory here stores only non-null values.
     */
    fun toMap(): Map<String, Any?> = params

    companion object {
        // Factory functions
        fun categoryId(categoryId: String) = ProductAdsFilter(mapOf("categoryId" to categoryId))

        /**
         * Each list factory copies its argument with toList, so later changes to the caller's list
         * do not alter the filter.
         */
        fun categories(categories: List<String>) = ProductAdsFilter(mapOf("categories" to categories.toList()))

        fun mcategoryIds(mcategoryIds: List<String>) = ProductAdsFilter(mapOf("mcategoryIds" to mcategoryIds.toList()))

        fun skuIds(skuIds: List<String>) = ProductAdsFilter(mapOf("skuIds" to skuIds.toList()))

        /**
         * Sets both bounds in one filter, e.g. priceRange("10", "50") gives minPrice = 10 and
         * maxPrice = 50; minPrice or maxPrice alone give just one of the keys.
         */
        fun priceRange(minPrice: String, maxPrice: String) = ProductAdsFilter(
            mapOf(
                "minPrice" to minPrice,
                "maxPrice" to maxPrice
            )
        )

        fun minPrice(minPrice: String) = ProductAdsFilter(mapOf("minPrice" to minPrice))

        fun maxPrice(maxPrice: String) = ProductAdsFilter(mapOf("maxPrice" to maxPrice))

        fun colors(colors: List<String>) = ProductAdsFilter(mapOf("colors" to colors.toList()))

        fun sizes(sizes: List<String>) = ProductAdsFilter(mapOf("sizes" to sizes.toList()))

        fun keywords(keywords: List<String>) = ProductAdsFilter(mapOf("keywords" to keywords.toList()))

        /**
         * Stores a single keyword under the same keywords key as the list form, so keyword("x")
         * and keywords(listOf("x")) give equal maps.
         */
        fun keyword(keyword: String) = ProductAdsFilter(mapOf("keywords" to listOf(keyword)))

        fun brands(brands: List<String>) = ProductAdsFilter(mapOf("brands" to brands.toList()))

        fun brandIds(brandIds: List<String>) = ProductAdsFilter(mapOf("brandIds" to brandIds.toList()))

        fun storeIds(storeIds: List<String>) = ProductAdsFilter(mapOf("storeIds" to storeIds.toList()))

        fun networks(networks: List<String>) = ProductAdsFilter(mapOf("networks" to networks.toList()))

        fun udps(udps: List<String>) = ProductAdsFilter(mapOf("udps" to udps.toList()))

        fun device(device: String) = ProductAdsFilter(mapOf("device" to device))

        /**
         * Keys run from customLabels1 to customLabels8 plus rtlCustomLabels0, unlike the
         * customLabel0 to customLabel4 keys of CustomLabelTargeting; e.g. customLabels(label2 =
         * listOf("a")) yields only customLabels2 = [a].
         */
        fun customLabels(
            label1: List<String>? = null,
            label2: List<String>? = null,
            label3: List<String>? = null,
            label4: List<String>? = null,
            label5: List<String>? = null,
            label6: List<String>? = null,
            label7: List<String>? = null,
            label8: List<String>? = null,
            rtlLabel0: List<String>? = null
        ): ProductAdsFilter {
            val result = mutableMapOf<String, Any>()
            label1?.let { result["customLabels1"] = it.toList() }
            label2?.let { result["customLabels2"] = it.toList() }
            label3?.let { result["customLabels3"] = it.toList() }
            label4?.let { result["customLabels4"] = it.toList() }
            label5?.let { result["customLabels5"] = it.toList() }
            label6?.let { result["customLabels6"] = it.toList() }
            label7?.let { result["customLabels7"] = it.toList() }
            label8?.let { result["customLabels8"] = it.toList() }
            rtlLabel0?.let { result["rtlCustomLabels0"] = it.toList() }
            // toMap copies the mutable builder into a read-only map, so the filter does not keep
            // the builder itself.
            return ProductAdsFilter(result.toMap())
        }

        /**
         * Covers eleven fields. mcategoryIds, brandIds, networks, udps and the custom labels can
         * only be set through their own factories.
         */
        fun create(
            categoryId: String? = null,
            categories: List<String>? = null,
            skuIds: List<String>? = null,
            brands: List<String>? = null,
            minPrice: String? = null,
            maxPrice: String? = null,
            colors: List<String>? = null,
            sizes: List<String>? = null,
            keywords: List<String>? = null,
            storeIds: List<String>? = null,
            device: String? = null
        ): ProductAdsFilter {
            val result = mutableMapOf<String, Any>()
            categoryId?.let { result["categoryId"] = it }
            categories?.let { result["categories"] = it.toList() }
            skuIds?.let { result["skuIds"] = it.toList() }
            brands?.let { result["brands"] = it.toList() }
            minPrice?.let { result["minPrice"] = it }
            maxPrice?.let { result["maxPrice"] = it }
            colors?.let { result["colors"] = it.toList() }
            sizes?.let { result["sizes"] = it.toList() }
            keywords?.let { result["keywords"] = it.toList() }
            storeIds?.let { result["storeIds"] = it.toList() }
            device?.let { result["device"] = it }
            // With every argument left null, the result is a filter whose map is empty.
            return ProductAdsFilter(result.toMap())
        }
    }
}
