package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.core.SdkConfig

/**
 * Builds a carousel holding several ads from one ad map with the shared SdkConfig.
 */
class MultiAdCarouselViewManager(private val config: SdkConfig) {
    /**
     * Shows multiple ads in a carousel with optional advanced settings
     * @param context The context
     * @param ad The ad data
     * @param adViewSettings Advanced settings
     * @return The multi ad carousel view or null if failed
     */
    fun showAd(
        context: Context, ad: Map<String, Any>,
        adViewSettings: MultiAdCarouselSettings
    ): View? {
        return try {
            MultiAdCarouselView(
                context,
                ad,
                adViewSettings.width,
                adViewSettings.height,
                adViewSettings.attrs,
                adViewSettings.errorCallback,
                config
            ).getView()
        } catch (e: Exception) {
            // Only the creation step is guarded here; errors raised later inside the view go
            // through its own callback copy.
            adViewSettings.errorCallback?.onError("MULTI_AD_CAROUSEL_CREATION_FAILED", e.message ?: "Unknown error", e)
            null
        }
    }
}
