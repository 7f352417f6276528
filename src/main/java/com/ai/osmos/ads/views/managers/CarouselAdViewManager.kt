package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.CarouselAdView
import com.ai.osmos.core.SdkConfig

/**
 * Builds carousel views from ad data with the shared SdkConfig; each showAd call constructs a
 * fresh CarouselAdView.
 */
class CarouselAdViewManager(private val config: SdkConfig) {
    /**
     * Shows a carousel ad with optional advanced settings
     * @param context The context
     * @param ad The ad data
     * @param adViewSettings Advanced settings for the ad view
     * @return The carousel ad view or null if failed
     */
    fun showAd(
        context: Context, ad: Map<String, Any>,
        adViewSettings: CarouselAdSettings
    ): android.view.View? {
        return try {
            CarouselAdView(
                context,
                ad,
                adViewSettings.width,
                adViewSettings.height,
                adViewSettings.attrs,
                adViewSettings.errorCallback,
                config
            ).getView()
        } catch (e: Exception) {
            // Exceptions with no message are reported as "Unknown error", so the callback always
            // receives a non-null message.
            adViewSettings.errorCallback?.onError("CAROUSEL_CREATION_FAILED", e.message ?: "Unknown error", e)
            // Only Exception is caught; an Error thrown during construction still propagates to
            // the caller.
            null
        }
    }
}
