/*
 * Turns one ad map plus PIPAdSettings into a PIPAdView using this manager's SdkConfig, returning
 * its view, or null after reporting a failure.
 */
package com.ai.osmos.ads.views.managers

import android.app.Activity
import android.view.View
import com.ai.osmos.ads.views.PIPAdView
import com.ai.osmos.core.SdkConfig

class PIPAdViewManager(private val config: SdkConfig) {
    
    fun showAd(activity: Activity, ad: Map<String, Any>, adViewSettings: PIPAdSettings): View? {
        return try {
            PIPAdView(
                activity = activity, 
                adData = ad,
                width = adViewSettings.width,
                height = adViewSettings.height,
                coordinates = adViewSettings.coordinates,
                attrs = adViewSettings.attributeSet,
                errorCallback = adViewSettings.errorCallback,
                config = config
            ).getView()
        } catch (e: Exception) {
            // Any Exception from the constructor or getView() is reported as PIP_CREATION_FAILED,
            // with a fallback message when the exception has none.
            adViewSettings.errorCallback?.onError(
                errorCode = "PIP_CREATION_FAILED",
                errorMessage = e.message ?: "Unknown error",
                throwable = e
            )
            // Null is returned even when no callback was set, so callers must check the result.
            null
        }
    }
}
