/*
 * A BaseAdView that shows a banner ad. Construction wires an optional ErrorCallback into the
 * tracker, the video manager and the image loader. It then either starts loading the ad map on the
 * IO dispatcher through loadBannerAd, or shows a placeholder when the map is empty. On detach it
 * releases the video manager, drops the image loader listener and clears every callback before
 * calling the superclass.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import ad.player.controls.ImageAdCallbackWrapper
import ad.player.controls.ImageAdLoader
import ad.player.controls.VideoAdManager
import ads.render.NoOpLoadListener
import ads.render.loadBannerAd
import com.ai.osmos.ads.views.interfaces.BannerAdViewInterface
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.utils.error.ErrorCallback
import tracking.AdController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Banner ad view
 */
class BannerAdView(
    context: Context,
    adData: Map<String, Any>,
    internal val adWidth: Int? = null,
    internal val adHeight: Int? = null,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: SdkConfig
) : BaseAdView(context, attrs, config), BannerAdViewInterface {
    
    /**
     * These property initializers run before the init block, and coroutineScope and adTracker are
     * already set by the BaseAdView constructor, so init can assign callbacks to both helpers.
     */
    internal val imageLoader = ImageAdLoader(coroutineScope, adTracker)
    internal val videoAdManager = VideoAdManager(coroutineScope, adTracker)
    
    init {
        // A null callback leaves whatever callbacks the base class and helpers already hold
        // untouched.
        if(errorCallback!=null){
            this.errorCallback = errorCallback
            (adTracker as? AdController)?.errorCallback = errorCallback
            videoAdManager.errorCallback = errorCallback
            imageLoader.errorCallback = errorCallback
        }

        // Load ad - show placeholder if adData is empty
        if (adData.isNotEmpty()) {
            // Loading starts inside the constructor, so the view begins fetching before it is
            // attached to a window.
            loadAd(adData, context)
        } else {
            showPlaceholder(context)
        }
    }
    
    /**
     * Loads the ad data on the IO dispatcher
     */
    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // The launch returns at once; loadBannerAd receives this view and the context to fill in
        // asynchronously.
        coroutineScope.launch(Dispatchers.IO){
            loadBannerAd(adData,this@BannerAdView,context)
        }
    }

    override fun onDetachedFromWindow() {
        videoAdManager.releaseSafely()
        val noOpListener = NoOpLoadListener.instance
        imageLoader.shownListener = ImageAdCallbackWrapper(noOpListener)
        // After these two assignments the listener is null.
        imageLoader.shownListener = null

        Log.d("ImageLoader", "View load listener cleared")
        videoAdManager.errorCallback = null
        imageLoader.errorCallback = null
        (adTracker as? AdController)?.errorCallback = null
        // Callbacks are cleared before super.onDetachedFromWindow, so nothing reports errors to
        // the host after detach.
        errorCallback = null
        super.onDetachedFromWindow()
    }
    
    override fun getView(): View {
        return this
    }
    
    /**
     * Activity is a Context, so a call whose argument has static type Activity resolves to this
     * empty overload and loads nothing.
     */
    override fun loadAd(adData: Map<String, Any>, activity: android.app.Activity) {
        // Not used for this implementation
    }
}
