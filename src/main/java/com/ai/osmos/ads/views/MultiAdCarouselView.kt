/*
 * Hosts a multi-ad carousel that shares one error callback with its tracker and with the
 * carousel's image loader and video controller. A non-empty ad map is loaded by clearing the
 * existing children and then running the multi-ad load coroutine on the IO dispatcher within the
 * inherited scope. An empty map shows a placeholder instead. On detach the video player is
 * released before the callbacks are cleared.
 */
package com.ai.osmos.ads.views

import ad.player.controls.AdCarouselController
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.MultiAdCarouselViewInterface
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tracking.AdTracker
import ads.render.MultiAdTrackerFactory
import ads.render.multiAdLoadCoroutine

class MultiAdCarouselView(
    context: Context,
    adData: Map<String, Any>,
    internal val adWidth: Int?,
    internal val adHeight: Int?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    config: SdkConfig
) : BaseAdView(context, attrs, config), MultiAdCarouselViewInterface {
    /**
     * Declared before controller because the controller's constructor reads it through
     * persistentAdTracker, which creates the tracker on first access.
     */
    private val multiAdTracker: AdTracker by lazy(MultiAdTrackerFactory(context, this))
    internal val controller = AdCarouselController(coroutineScope, persistentAdTracker)

    init {
        if (errorCallback != null) {
            setErrorCallback(errorCallback)

            persistentAdTracker.errorCallback = errorCallback

            controller.imageLoader.errorCallback = errorCallback
            controller.videoController.errorCallback = errorCallback
        }
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showPlaceholder(context)
        }
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // Runs on the calling thread before the background load starts, so a reload begins from an
        // empty view group rather than adding to the placeholder or earlier ads.
        removeAllViews()
        coroutineScope.launch(Dispatchers.IO) {
            multiAdLoadCoroutine(this@MultiAdCarouselView, adData, context)
        }
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {}

    /**
     * The players are released first, then every error callback set in init is cleared.
     */
    override fun onDetachedFromWindow() {
        controller.videoController.releaseSafely()
        controller.imageLoader.errorCallback = null
        controller.videoController.errorCallback = null
        persistentAdTracker.errorCallback = null
        clearErrorCallback()

        super.onDetachedFromWindow()
    }

    override fun getView(): View = this

    private val persistentAdTracker: AdTracker
        get() = multiAdTracker

}
