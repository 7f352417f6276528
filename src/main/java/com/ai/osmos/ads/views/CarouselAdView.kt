/*
 * Shows a carousel ad by launching a CarouselAdLoader on the IO dispatcher inside the base view's
 * coroutine scope. A carousel controller is built at construction from that scope and from a
 * carousel-specific tracker. An error callback passed to the constructor is also given to the
 * tracker, the controller's image loader and its video controller. On detach, the video is
 * released and all of these callbacks are cleared before the base cleanup cancels the scope.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.CarouselAdViewInterface
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.utils.error.ErrorCallback
import ad.player.controls.AdCarouselController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ads.render.CarouselAdLoader
import ads.render.CarouselTrackerFactory
import tracking.AdTracker

class CarouselAdView(
    context: Context,
    adData: Map<String, Any>,
    internal val widthOverride: Int?,
    internal val heightOverride: Int?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    config: SdkConfig,
) : BaseAdView(context, attrs, config), CarouselAdViewInterface {
    private val persistentAdTracker: AdTracker by lazy(CarouselTrackerFactory(context = context, adView = this))

    /**
     * Passing persistentAdTracker here reads the lazy property, so the tracker is in fact created
     * during construction.
     */
    internal val controller = AdCarouselController(coroutineScope, persistentAdTracker)

    init {
        if (errorCallback != null) {
            this.errorCallback = errorCallback
            persistentAdTracker.errorCallback = errorCallback
            controller.imageLoader.errorCallback = errorCallback
            controller.videoController.errorCallback = errorCallback
        }
        // An empty ad map shows the blank placeholder instead of starting a load.
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showPlaceholder(context)
        }
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // Old children are removed on the main thread before the load starts on IO.
        removeAllViews()
        coroutineScope.launch(Dispatchers.IO) {
            CarouselAdLoader(this@CarouselAdView, adData, context).load()
        }
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {}

    /**
     * The video is released and callbacks cleared before super runs, which may cancel the
     * coroutine scope.
     */
    override fun onDetachedFromWindow() {
        controller.videoController.releaseSafely()
        controller.imageLoader.errorCallback = null
        controller.videoController.errorCallback = null
        persistentAdTracker.errorCallback = null
        errorCallback = null
        super.onDetachedFromWindow()
    }

    override fun getView(): View = this
}
