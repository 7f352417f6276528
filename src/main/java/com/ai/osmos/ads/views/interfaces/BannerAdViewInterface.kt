/*
 * Declares what a banner ad view offers its callers: loading an ad data map from either a Context
 * or an Activity, and registering click, item-click and load listeners. Callers can also set or
 * clear an error callback and get the Android View to put into a layout.
 */
package com.ai.osmos.ads.views.interfaces

import android.app.Activity
import android.content.Context
import android.view.View
import com.ai.osmos.utils.error.ErrorCallback
import model.ImageAd

interface BannerAdViewInterface {
    fun loadAd(adData: Map<String, Any>, context: Context)
    fun loadAd(adData: Map<String, Any>, activity: Activity)
    fun setAdClickListener(listener: (Map<String, Any>) -> Unit)
    fun setViewLoadListener(listener: (ImageAd, String) -> Unit)
    fun setAdItemClickListener(listener: (Map<String, Any>, Map<String, Any>, String) -> Unit)
    fun setErrorCallback(callback: ErrorCallback)
    fun clearErrorCallback()
    fun getView(): View
}
