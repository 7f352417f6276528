package com.ai.osmos.tracking.events

import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Interface for event tracking operations.
 */
interface RegisterEventInterface {
    
    /**
     * Register an ad click event
     */
    suspend fun registerAdClickEvent(
        cliUbid: String,
        uclid: String,
        trackingParams: com.ai.osmos.models.events.TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>?
    
    /**
     * Register a product view event
     */
    suspend fun registerViewProductEvent(
        cliUbid: String,
        skuId: String,
        price: Float?,
        merchantId: String?,
        trackingParams: com.ai.osmos.models.events.TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>?
    
    /**
     * Register a product add to cart event
     */
    suspend fun registerAdd2CartEvent(
        cliUbid: String,
        skuId: String,
        price: Float?,
        merchantId: String?,
        trackingParams: com.ai.osmos.models.events.TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>?
    
    /**
     * Register a purchase event
     */
    suspend fun registerPurchaseEvent(
        cliUbid: String,
        sales: Int,
        orderId: String,
        products: List<Any>,
        trackingParams: com.ai.osmos.models.events.TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>?
    
    /**
     * Register an ad impression event
     */
    suspend fun registerAdImpressionEvent(
        cliUbid: String,
        uclid: String,
        position: Int?,
        trackingParams: com.ai.osmos.models.events.TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>?
    
    /**
     * Register a video progress event
     */
    suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        videoDurationSec: Float,
        trackingParams: com.ai.osmos.models.events.TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>?
    
    /**
     * Register a video action event
     */
    suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        actionType: VideoActionType,
        trackingParams: com.ai.osmos.models.events.TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>?
}
