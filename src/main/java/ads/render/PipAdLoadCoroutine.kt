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
            // A null creative id becomes an empty string rather than skipping the ad.
            val adTypeStr = ad.cliUbid ?: ""
            val crt = ad.crt

            // Creative must begin with "osmos_sdk/video/v1/"
            val isOsmosSdk = crt.startsWith("osmos_sdk/video/v1/")
            if (isOsmosSdk) {
                // Use the view's dimensions or the 320/180 defaults
                val (screenW, screenH) = v.screenHeightWidth
                // Height falls back to 320 and width to 180, the same pair passed to resolveSize
                // below.
                val targetH = v.adHeight ?: 320
                val targetW = v.adWidth ?: 180

                val layout = BaseAdView.computePipLayout(targetH, targetW, v.listener)
                // The computed coordinates replace the view's listener value, and that new value
                // goes to showPipVideo.
                v.listener = layout.coordinates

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
                            act, ad, adTypeStr, adW, adH, v.listener,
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
