package ads.render

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView
import model.Ad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the ad from the load params and shows it through InterstitialAdLoader on the main thread.
 *  A missing ad, an unknown creative type or any error shows the placeholder instead. */
internal class InterstitialLoadCoroutine(
    private val params:           Map<String, Any?>,
    private val interstitialView: InterstitialAdView,
    private val context:          Context,
) {
    suspend fun run() {
        try {
            // Each failure path runs a different task. A missing ad runs InterstitialDisplayTask,
            // an unknown crt runs InterstitialPresentTask, and an exception runs
            // InterstitialShowTask.
            val ad = params["ad"] as? Ad ?: run {
                withContext(Dispatchers.Main) { InterstitialDisplayTask(interstitialView, context).execute() }
                return
            }
            val crt = ad.crt
            // These are the same two prefixes the banner accepts.
            if (!crt.startsWith("osmos_sdk/image/v1/") && !crt.startsWith("osmos_sdk/video/v1/")) {
                withContext(Dispatchers.Main) { InterstitialPresentTask(interstitialView, context).execute() }
                return
            }
            // The popup builds a Dialog, so the loader runs on the main thread.
            withContext(Dispatchers.Main) {
                // ad.cliUbid is passed as it is, possibly null. The banner and carousel loaders
                // substitute an empty string.
                InterstitialAdLoader(ad, interstitialView, context, ad.cliUbid).load()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { InterstitialShowTask(interstitialView, context).execute() }
        }
    }
}
