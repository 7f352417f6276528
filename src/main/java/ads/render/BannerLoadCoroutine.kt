package ads.render

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView
import model.Ad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the ad from the load params and renders it into the BannerAdView on the main thread.
 *  A missing ad, an unknown creative type or any error shows the placeholder instead. */
internal class BannerLoadCoroutine(
    private val params:    Map<String, Any?>,
    private val bannerView: BannerAdView,
    private val context:   Context,
) {
    /**
     * Every exit ends with a main-thread call that either renders the ad or shows the placeholder.
     */
    suspend fun run() {
        try {
            // get the Ad object
            val ad = params["ad"] as? Ad ?: run {
                // Each failure path runs a different class. A missing ad runs HideAdCoroutine, an
                // unknown crt runs ShowFallbackCoroutine, and an exception runs
                // LoadErrorCoroutine.
                withContext(Dispatchers.Main) {
                    HideAdCoroutine(bannerView, context).run()
                }
                return
            }

            // A missing cliUbid becomes an empty string, which is passed to the renderer.
            val cliUbid = ad.cliUbid.orEmpty()
            val crt = ad.crt

            // determine type
            val isImage = crt.startsWith("osmos_sdk/image/v1/")
            val isVideo = crt.startsWith("osmos_sdk/video/v1/")

            // Only the image v1 and video v1 prefixes are rendered. For example, a crt starting
            // with osmos_sdk/carousel/v1/ goes to the fallback.
            if (!isImage && !isVideo) {
                withContext(Dispatchers.Main) {
                    ShowFallbackCoroutine(bannerView, context).run()
                }
                return
            }

            // Main-thread ad render
            withContext(Dispatchers.Main) {
                BannerRenderCoroutine(bannerView, ad, context, cliUbid).run()
            }

        } catch (e: Exception) {
            // Exceptions thrown inside the main-thread render are caught here too, so the banner
            // ends on the placeholder.
            withContext(Dispatchers.Main) {
                LoadErrorCoroutine(bannerView, context).run()
            }
        }
    }
}

/** Loads the banner ad of the load params into the view; see BannerLoadCoroutine. */
internal suspend fun loadBannerAd(params: Map<String, Any?>, bannerView: BannerAdView, context: Context) =
    BannerLoadCoroutine(params, bannerView, context).run()
