package ads.render

import android.app.Activity
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PIPAdView
import model.VideoAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pipAdLoadCoroutine(
    map: Map<String, Any?>,
    v:PIPAdView,
    activity: Activity?
){
    try {
        val ad = map["ad"] as? VideoAd
        if (ad != null && v.isValidVideoAd(ad)) {
            // A null cliUbid becomes an empty string rather than skipping the ad.
            val cliUbid = ad.cliUbid ?: ""
            val crt = ad.crt

            // Creative must begin with "osmos_sdk/video/v1/"
            val isOsmosSdk = crt.startsWith("osmos_sdk/video/v1/")
            if (isOsmosSdk) {
                // Use the view's dimensions or the 320/180 defaults
                // Height falls back to 320 and width to 180, the same pair passed to resolveSize
                // below.
                val targetH = v.adHeight ?: 320
                val targetW = v.adWidth ?: 180

                val layout = BaseAdView.computePipLayout(targetH, targetW, v.coordinates)
                // The computed coordinates replace the view's own, and those go to the PIP loader.
                v.coordinates = layout.coordinates

                val (adW, adH) = BaseAdView.resolveSize(
                    layout.finalWidth,
                    layout.finalHeight,
                    180,
                    320
                )
                withContext(Dispatchers.Main) {
                    // With no activity, nothing is shown here and no placeholder is used.
                    activity?.let { act ->
                        v.controller.show(
                            act, ad, cliUbid, adW, adH, v.coordinates,
                            layout.isClamped, { v.adClickedListener?.invoke(it as Map<String, Any>) }
                        )
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    if (activity != null) {
                        v.showPlaceholder(activity)
                    } else {
                        v.showPlaceholder(v.context)
                    }
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                if (activity != null) {
                    v.showPlaceholder(activity)
                } else {
                    v.showPlaceholder(v.context)
                }
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            if (activity != null) {
                v.showPlaceholder(activity)
            } else {
                v.showPlaceholder(v.context)
            }
        }
    }
}
