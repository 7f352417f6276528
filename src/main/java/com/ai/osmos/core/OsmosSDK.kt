/*
 * Builds the SDK entry point. A builder turns a client id, three host names and a debug flag into
 * an SdkConfig, and each OsmosSDK passes that config to every component it hands out. The
 * tracking, fetching and rendering clients are created on first access and reused per instance,
 * while view managers are new on each call. One process-wide instance is registered by
 * buildGlobalInstance, read by globalInstance and cleared by shutdown, whereas build returns an
 * instance that is never registered.
 */
package com.ai.osmos.core

import app.ads.AdApiClient
import ad.display.DisplayAdRenderer
import ads.error.ApiException
import ads.error.ErrorType
import com.ai.osmos.ads.fetcher.AdFetcherSDKInterface
import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.ads.views.managers.BannerAdViewManager
import com.ai.osmos.ads.views.managers.CarouselAdViewManager
import com.ai.osmos.ads.views.managers.InterstitialAdViewManager
import com.ai.osmos.ads.views.managers.MultiAdCarouselViewManager
import com.ai.osmos.ads.views.managers.PIPAdViewManager
import com.ai.osmos.tracking.events.RegisterEventInterface
import com.ai.osmos.utils.error.ErrorCallback
import tracking.EventTrackingClient
import logging.DebugFlags
import java.lang.ref.WeakReference

class OsmosSDK(private val config: SdkConfig) {

    // Lazy initialization for SDK components
    private val registerEventLazy = lazy { EventTrackingClient(config) }
    private val adFetcherSDKLazy = lazy { AdApiClient(config) }
    private val adRendererLazy = lazy { DisplayAdRenderer(config) }

    /**
     * Access SDK functionalities via sub-objects.
     */

    // Register Event
    fun registerEvent(): RegisterEventInterface = registerEventLazy.value

    // Ad Fetching
    fun adFetcherSDK(): AdFetcherSDKInterface = adFetcherSDKLazy.value

    // Ad Rendering
    fun adRenderer(): AdRendererInterface = adRendererLazy.value

    /**
     * Each call constructs a new manager over this instance's config and nothing caches it, so
     * keep the returned object if the same manager is needed across calls.
     */
    fun bannerAdView(): BannerAdViewManager {
        return BannerAdViewManager(config = config)
    }

    fun interstitialAdView(): InterstitialAdViewManager {
        return InterstitialAdViewManager(config = config)
    }

    fun carouselAdView(): CarouselAdViewManager {
        return CarouselAdViewManager(config = config)
    }
    
    fun multiAdCarouselView(): MultiAdCarouselViewManager {
        return MultiAdCarouselViewManager(config = config)
    }
    
    fun pipAdView(): PIPAdViewManager {
        return PIPAdViewManager(config = config)
    }


    companion object {
        /**
         * Volatile so that a thread reading INSTANCE outside the lock sees a value another thread
         * wrote inside synchronized.
         */
        @Volatile
        private var INSTANCE: OsmosSDK? = null

        /**
         * Internal function to set the global instance.
         */
        private fun initialize(config: SdkConfig, errorCallback: WeakReference<ErrorCallback>? = null) {
            // The unlocked test skips locking once an instance is set, and the locked test stops
            // two racing threads from both creating one. Either way, a second registration throws
            // ALREADY_INITIALIZED until shutdown clears it.
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) INSTANCE = OsmosSDK(config)
                        else throw ApiException(ErrorType.ALREADY_INITIALIZED)
                }
            } else throw ApiException(ErrorType.ALREADY_INITIALIZED)
        }

        @Throws(ApiException::class)
        fun globalInstance(): OsmosSDK {
            // Throws NOT_INITIALIZED before buildGlobalInstance has succeeded and again after
            // shutdown.
            return INSTANCE ?: throw ApiException(ErrorType.NOT_INITIALIZED)
        }

        fun clientId(clientId: String): Builder {
            return Builder().clientId(clientId)
        }

        class Builder {
            private var builderClientId: String? = null
            private var builderProductAdsHost: String = "products.adserver.example"
            private var builderDisplayAdsHost: String = "display.adserver.example"
            private var builderEventTrackingHost: String = "tracking.adserver.example"
            private var builderDebug: Boolean = false
            private var builderErrorCallback: WeakReference<ErrorCallback>? = null

            fun clientId(clientId: String) = apply { this.builderClientId = clientId }
            fun productAdsHost(host: String) = apply { this.builderProductAdsHost = host }
            fun displayAdsHost(host: String) = apply { this.builderDisplayAdsHost = host }
            fun eventTrackingHost(host: String) = apply { this.builderEventTrackingHost = host }
            fun debug(debug: Boolean = true) = apply { this.builderDebug = debug }
            fun errorCallback(callback: WeakReference<ErrorCallback>) = 
                apply { this.builderErrorCallback = callback }

            @Throws(ApiException::class)
            fun build(): OsmosSDK {
                // A client id is the only required value; if clientId() was never called, this
                // throws MISSING_CLIENT_ID.
                val clientId = builderClientId ?: throw ApiException(
                    ErrorType.MISSING_CLIENT_ID)
                val config = SdkConfig(
                    clientId = clientId,
                    debug = builderDebug,
                    displayAdsHost = "https://$builderDisplayAdsHost",
                    productAdsHost = "https://$builderProductAdsHost",
                    eventTrackingHost = "https://$builderEventTrackingHost"
                )
                // This instance is not stored in INSTANCE, so globalInstance() is unaffected, but
                // its init block still sets DebugFlags.
                return OsmosSDK(config)
            }

            @Throws(ApiException::class)
            fun buildGlobalInstance() {
                val clientId = builderClientId ?: throw ApiException(
                    ErrorType.MISSING_CLIENT_ID)
                val config = SdkConfig(
                    clientId = clientId,
                    debug = builderDebug,
                    displayAdsHost = "https://$builderDisplayAdsHost",
                    productAdsHost = "https://$builderProductAdsHost",
                    eventTrackingHost = "https://$builderEventTrackingHost"
                )
                initialize(config, builderErrorCallback)
            }
        }

        fun shutdown() {
            // Only drops the global reference, without locking; objects already obtained through
            // globalInstance are left as they are.
            INSTANCE = null
        }

    }

    init {
        // DebugFlags is shared across instances, so the debug setting of the most recently
        // constructed OsmosSDK applies to all of them.
        DebugFlags.enabled = config.debug
    }
}
