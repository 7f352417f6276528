package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import android.view.Gravity
import com.ai.osmos.utils.error.ErrorCallback
import ads.render.AdListener

/**
 * Advanced settings for interstitial ads
 */
data class InterstitialAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val alignment: Int? = Gravity.CENTER,
    val coordinates: AdListener? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
