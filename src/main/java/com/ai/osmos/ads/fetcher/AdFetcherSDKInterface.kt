/*
 * Declares the suspend calls an ad fetcher must provide. Each takes a cliUbid string and an
 * optional ErrorCallback, and returns a nullable map from string keys to untyped values, so
 * callers must check for null and cast each entry. The variants differ only in the page context
 * they carry: a PageType, a search keyword, a list of categories, lists of SKU ids, or ad units
 * with targeting params.
 */
package com.ai.osmos.ads.fetcher

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.utils.error.ErrorCallback
import model.PageType

/**
 * The argument types are not uniform: the TPA call takes skuIds as List<Any>, while the product
 * and purchase calls take List<String>.
 */
interface AdFetcherSDKInterface {
    /**
     * This is the only variant that takes the page as a PageType value. The display-ad variants
     * take pageType as a plain String, and one of them accepts null.
     */
    suspend fun fetchPlaAds(
        cliUbid: String,
        pageType: PageType,
        productCount: Int,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun fetchTpaPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        productCount: Int,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        productCount: Int,
        keyword: String,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        productCount: Int,
        categories: List<String>,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String?,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?
}
