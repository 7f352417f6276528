/*
 * Drives the SDK end to end from one activity. It builds a client whose product-ad, display-ad and
 * event-tracking hosts all point at one server, then fetches five display ads for the same user
 * and page. Each response goes to its matching view manager. The banner, carousel and multi-ad
 * carousel views are stacked in a vertical column, while the interstitial and picture-in-picture
 * results are only recorded in adViews. ExampleRun reads adViews and waits until it holds five
 * entries.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.CarouselAdSettings
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.ads.views.managers.MultiAdCarouselSettings
import com.ai.osmos.ads.views.managers.PIPAdSettings
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The host app's part: builds the SDK against the ad server at the "host" extra, fetches a banner, a
 * carousel and a multi-ad carousel and shows them, then an interstitial and a picture-in-picture ad.
 */
class ExampleActivity : Activity() {
    /** The views the SDK's managers returned, by ad kind, in the order they were shown. */
    val adViews = linkedMapOf<String, View?>()

    /**
     * Needed because each fetch result is cast to Map<String, Any> without a type check.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ExampleRun passes its server's host here; launched without the extra, every request goes
        // to localhost:8443.
        val host = intent.getStringExtra("host") ?: "localhost:8443"
        val sdk = OsmosSDK.clientId("10088").productAdsHost(host).displayAdsHost(host)
            .eventTrackingHost(host).debug(true).build()
        // One callback is shared by every fetch and every settings object, and it only logs the
        // code and message.
        val errors = ErrorCallback { code, message, _ -> Log.w("Example", "$code: $message") }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(column)

        // The fetches suspend, so onCreate returns before any ad arrives; running on the main
        // dispatcher keeps view creation on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val renderer = sdk.adRenderer()
            val banner = renderer.fetchBannerAdsWithAu("example-user", "HOME", "banner_image", null, errors)
            val carousel = renderer.fetchCarouselAdWithAu("example-user", "HOME", "carousel", null, errors)
            val multi = renderer.fetchMultiAdCarouselWithAu("example-user", "HOME", "multi", 5, null, errors)
            // The interstitial and the video ad both use the banner fetch, each under its own ad
            // unit name.
            val interstitial = renderer.fetchBannerAdsWithAu("example-user", "HOME", "interstitial_image", null, errors)
            val video = renderer.fetchBannerAdsWithAu("example-user", "HOME", "banner_video", null, errors)

            // orEmpty turns a null fetch result into an empty map, so showAd is still called and
            // its result, possibly null, is still recorded.
            adViews["banner"] = sdk.bannerAdView().showAd(this@ExampleActivity,
                banner.orEmpty() as Map<String, Any>, BannerAdSettings(errorCallback = errors))
            adViews["carousel"] = sdk.carouselAdView().showAd(this@ExampleActivity,
                carousel.orEmpty() as Map<String, Any>, CarouselAdSettings(errorCallback = errors))
            adViews["multi-ad carousel"] = sdk.multiAdCarouselView().showAd(this@ExampleActivity,
                multi.orEmpty() as Map<String, Any>, MultiAdCarouselSettings(errorCallback = errors))
            // Adds only the three entries stored so far, in insertion order, and skips nulls; the
            // interstitial and picture-in-picture entries are stored after this line, so they
            // never join the column.
            adViews.values.forEach { view -> view?.let { column.addView(it) } }
            adViews["interstitial"] = sdk.interstitialAdView().showAd(this@ExampleActivity,
                interstitial.orEmpty() as Map<String, Any>, InterstitialAdSettings(errorCallback = errors))
            adViews["picture-in-picture"] = sdk.pipAdView().showAd(this@ExampleActivity,
                video.orEmpty() as Map<String, Any>, PIPAdSettings(errorCallback = errors))
        }
    }
}
