package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.core.SdkConfig

/**
 * Builds interstitial views; alignment defaults to Gravity.CENTER in the settings unless the
 * caller overrides it.
 */
class InterstitialAdViewManager(private val config: SdkConfig) {
    /**
     * Shows an interstitial ad with optional advanced settings
     * @param context The context
     * @param ad The ad data
     * @param adViewSettings Advanced settings for the ad view
     * @return The interstitial ad view or null if failed
     */
    fun showAd(
        context: Context, ad: Map<String, Any>,
        adViewSettings: InterstitialAdSettings
    ): View? {
        return try {
            InterstitialAdView(
                context,
                ad,
                adViewSettings.width,
                adViewSettings.height,
                adViewSettings.alignment,
                adViewSettings.coordinates,
                adViewSettings.attrs,
                adViewSettings.errorCallback,
                config
            ).getView()
        } catch (e: Exception) {
            // The failure code is fixed per view type, letting one shared callback tell which ad
            // kind failed.
            adViewSettings.errorCallback?.onError("INTERSTITIAL_CREATION_FAILED", e.message ?: "Unknown error", e)
            // Returning null instead of rethrowing keeps a bad ad payload from crashing the host
            // screen.
            null
        }
    }
}
