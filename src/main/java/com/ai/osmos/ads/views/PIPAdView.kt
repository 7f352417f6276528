/*
 * Hosts a picture-in-picture ad built from an Activity rather than a plain Context. The Activity
 * goes to the tracker factory, the placeholder and the load coroutine. One error callback is
 * shared with the tracker, the PIP loader and its manager. Non-empty ad data starts the PIP load
 * coroutine on the IO dispatcher. Detaching releases the loader and then clears all the callbacks.
 */
package com.ai.osmos.ads.views

import ad.player.controls.PipLoader
import ads.render.AdListener
import ads.render.PipTrackerFactory
import ads.render.pipAdLoadCoroutine
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.PIPAdViewInterface
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tracking.AdTracker

class PIPAdView(
    activity: Activity,
    adData: Map<String, Any>,
    private val width: Int?,
    private val height: Int?,
    internal var coordinates: AdListener?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    config: SdkConfig
) : BaseAdView(activity, attrs, config), PIPAdViewInterface {
    private val pipAdTracker: AdTracker by lazy(PipTrackerFactory(activity, this))
    /**
     * Relies on pipAdTracker being declared above, since persistentAdTracker forces the lazy
     * tracker into existence during this constructor call.
     */
    internal val controller = PipLoader(coroutineScope, persistentAdTracker)

    init {
        if (errorCallback != null) {
            setErrorCallback(errorCallback)

            persistentAdTracker.errorCallback = errorCallback

            controller.errorCallback = errorCallback
            controller.manager.errorCallback = errorCallback
        }
        if (adData.isNotEmpty()) {
            loadAd(adData, activity)
        } else {
            showPlaceholder(activity)
        }
    }

    override fun onDetachedFromWindow() {
        controller.release()

        controller.errorCallback = null
        controller.manager.errorCallback = null

        persistentAdTracker.errorCallback = null

        clearErrorCallback()

        super.onDetachedFromWindow()
    }

    override fun getView(): View = this

    private val persistentAdTracker: AdTracker
        get() = pipAdTracker

    /**
     * Internal read-only access to the optional size given at construction; it is null when the
     * caller passed none.
     */
    internal val adWidth: Int? get() = width
    internal val adHeight: Int? get() = height

    override fun loadAd(adData: Map<String, Any>, context: Context) {}

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        coroutineScope.launch(Dispatchers.IO){
            pipAdLoadCoroutine(adData, this@PIPAdView, activity)
        }
    }

}
