package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.core.SdkConfig

/**
 * Builds banner views from ad data with the shared SdkConfig; holds no view state between calls,
 * so each showAd builds a new view.
 */
class BannerAdViewManager(private val config: SdkConfig) {
    /**
     * Shows a banner ad with optional advanced settings
     * @param context The context
     * @param ad The ad data
     * @param adViewSettings Advanced settings for the ad view
     * @return The banner ad view or null if failed
     */
    fun showAd(
        context: Context,
        ad: Map<String, Any>,
        adViewSettings: BannerAdSettings
    ): View? {
        return try {
            BannerAdView(
                context,
                ad,
                adViewSettings.width,
                adViewSettings.height,
                adViewSettings.attrs,
                adViewSettings.errorCallback,
                config
            ).getView()
        } catch (e: Exception) {
            // Construction failures are reported to the caller's callback under a fixed code; with
            // no callback set the failure is dropped silently.
            adViewSettings.errorCallback?.onError(
                "BANNER_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            // Null means the view could not be built; callers must check before adding it to a
            // layout.
            null
        }
    }
}
