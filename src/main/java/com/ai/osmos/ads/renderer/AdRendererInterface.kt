package com.ai.osmos.ads.renderer

import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Interface for display ad rendering
 */
interface AdRendererInterface {
    
    /**
     * Fetch banner ads for the given ad unit
     */
    suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?
    
    /**
     * Fetch a carousel ad for the given ad unit
     */
    suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String?,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?
    
    /**
     * Fetch multi-ad carousel ads
     */
    suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String?,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?
    
    /**
     * Parse display ad response
     */
    fun parseDisplayAdResponse(
        adData: String,
        cliUbid: String?,
        adFormat: DisplayAdFormat
    ): Map<String, Any?>?
}
