/*
 * Bundles the optional width, height, coordinates listener, attribute set and error callback that
 * PIPAdViewManager forwards to PIPAdView.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import ads.render.AdListener
import com.ai.osmos.utils.error.ErrorCallback

data class PIPAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val coordinates: AdListener? = null,
    val attributeSet: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
