/*
 * Hosts an interstitial ad as a view. Construction wires one error callback into the view, its
 * tracker, the popup controller and that controller's image and video loaders. It then either
 * starts an asynchronous load or, when the ad data map is empty, shows a placeholder. Loading runs
 * on the IO dispatcher inside the inherited coroutine scope. Detaching from the window tears down
 * the popup first and only then clears every callback set at construction.
 */
package com.ai.osmos.ads.views

import ad.player.controls.InterstitialPopup
import ads.render.AdListener
import ads.render.AdTrackerFactory
import ads.render.InterstitialLoadCoroutine
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.InterstitialAdViewInterface
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tracking.AdTracker

class InterstitialAdView(
    context: Context,
    adData: Map<String, Any>,
    internal val widthOverride: Int?,
    internal val heightOverride: Int?,
    internal val alignment: Int?,
    internal var coordinates: AdListener?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    config: SdkConfig
) : BaseAdView(context, attrs, config), InterstitialAdViewInterface {
    /**
     * Must stay above controller, because the controller reads this through persistentAdTracker,
     * which creates the lazy tracker right there during construction.
     */
    private val interstitialAdTracker: AdTracker by lazy(AdTrackerFactory(context, this))
    internal val controller = InterstitialPopup(coroutineScope, persistentAdTracker)

    init {
        if (errorCallback != null) {
            setErrorCallback(errorCallback)
            persistentAdTracker.errorCallback = errorCallback
            controller.errorCallback = errorCallback
            controller.imageAdLoader.errorCallback = errorCallback
            controller.videoAdManager.errorCallback = errorCallback
        }

        if (adData.isNotEmpty()) {
            loadAd(adData = adData, context)
        } else {
            showPlaceholder(context)
        }
    }

    override fun onDetachedFromWindow() {
        // Dismisses the popup and reports failures through the controller's error callback
        controller.cleanup()

        // These are cleared only after cleanup, so failures raised while the popup is dismissed
        // still reach the caller's callback.
        controller.errorCallback = null
        controller.imageAdLoader.errorCallback = null
        controller.videoAdManager.errorCallback = null

        persistentAdTracker.errorCallback = null
        clearErrorCallback()

        super.onDetachedFromWindow()
    }

    override fun getView(): View = this

    private val persistentAdTracker: AdTracker
        get() = interstitialAdTracker

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        coroutineScope.launch(Dispatchers.IO) {
            InterstitialLoadCoroutine(adData, this@InterstitialAdView, context).run()
        }
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {}


}
