package com.ai.osmos.ads.views

import ad.player.controls.InterstitialPopup
import ads.render.AdListener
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
    private val width: Int?,
    private val height: Int?,
    private val slotId: Int?,
    private var listener: AdListener?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    private val config: SdkConfig
) : BaseAdView(context, attrs, config), InterstitialAdViewInterface {
    private val adTracker by lazy { AdTracker(context, this) }
    /**
     * The controller is built during construction and receives the tracker through the getter, so
     * the lazy AdTracker is created here, before init runs.
     */
    private val controller = InterstitialPopup(coroutineScope, persistentAdTracker)

    init {
        if (errorCallback != null) {
            setErrorCallback(errorCallback)
            persistentAdTracker.setErrorCallback(errorCallback)
            controller.setErrorCallback(errorCallback)
            controller.getImageAdLoader().setErrorCallback(errorCallback)
            controller.getNativeAdLoader().setErrorCallback(errorCallback)
        }

        // An empty map shows the placeholder and starts no load; a non-empty one loads right away
        // from the constructor.
        if (adData.isNotEmpty()) {
            loadAd(adData = adData, context)
        } else {
            showPlaceholder(context)
        }
    }

    /**
     * Cleanup runs before the callbacks are cleared so errors raised while dismissing still reach
     * the caller; afterwards nothing holds the callback past detach.
     */
    override fun onDetachedFromWindow() {
        // Dismisses the popup and reports failures through the controller's error callback
        controller.cleanup()

        controller.setErrorCallback(null)
        controller.getImageAdLoader().setErrorCallback(null)
        controller.getNativeAdLoader().setErrorCallback(null)

        persistentAdTracker.setErrorCallback(null)
        clearErrorCallback()

        super.onDetachedFromWindow()
    }

    override fun getView(): View = this

    private val persistentAdTracker: AdTracker
        get() = adTracker

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // Loading runs on the IO dispatcher of the base view's scope, so the controller receives
        // the call off the main thread.
        coroutineScope.launch(Dispatchers.IO) {
            controller.loadAd(adData, context, width, height, slotId, listener)
        }
    }

    /**
     * Interstitials load only through the Context overload; this one does nothing.
     */
    override fun loadAd(adData: Map<String, Any>, activity: Activity) {}


}
