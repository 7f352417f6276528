package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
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
    adData: Map<*, *>,
    private val width: Int? = null,
    private val height: Int? = null,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: SdkConfig
) : BaseAdView(context, attrs, config), BannerAdViewInterface {
    
    /**
     * Both loaders share the base view's scope and tracker, so their work and tracking follow this
     * view.
     */
    private val imageLoader = ImageAdLoader(coroutineScope, adTracker)
    private val adRenderer = VideoAdManager(coroutineScope, adTracker)
    
    init {
        // A null callback leaves the defaults from BaseAdView untouched rather than overwriting
        // them with null.
        if(errorCallback!=null){
            this.errorCallback = errorCallback
            (adTracker as? AdController)?.errorCallback = errorCallback
            adRenderer.errorCallback = errorCallback
        }

        // Load ad - show placeholder if adData is empty
        if (adData.isNotEmpty()) {
            // An empty map means no ad was returned, so only the placeholder is shown.
            loadAd(adData, context)
        } else {
            showPlaceholder(context)
        }
    }
    
    /**
     * Loads the ad data on the IO dispatcher
     */
    override fun loadAd(adData: Map<*, *>, context: Context) {
        // Runs off the main thread; loadBannerAd receives this view to render into.
        coroutineScope.launch(Dispatchers.IO){
            loadBannerAd(adData,this@BannerAdView,context)
        }
    }

    override fun onDetachedFromWindow() {
        // The video player is released first so nothing plays after the view leaves the window.
        adRenderer.releaseSafely()
        val noOpListener = NoOpLoadListener
        // A no-op listener replaces the current one so a late image load cannot call back into a
        // detached view.
        imageLoader.setShownListener(noOpListener)
        imageLoader.shownCallback = null

        Log.d("ImageLoader", "View load listener cleared")
        // Callbacks are cleared on detach so the tracker and renderer no longer report errors to
        // the host.
        adRenderer.errorCallback = null
        (adTracker as? AdController)?.errorCallback = null
        errorCallback = null
        // Called last so the base class tears down after this view's own cleanup.
        super.onDetachedFromWindow()
    }
    
    fun getView(): View {
        return this
    }
    
    /**
     * The Activity overload is empty; only the Context overload loads anything.
     */
    override fun loadAd(adData: Map<*, *>, activity: android.app.Activity) {
        // Not used for this implementation
    }
}
