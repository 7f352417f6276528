/*
 * Provides one shared listener that ignores image ad load events, for use as a default.
 */
package ads.render

import model.ImageAd

// Default no-op loaded listener
internal class NoOpLoadListener : (ImageAd, String) -> Unit {
    override fun invoke(loadedAd: ImageAd, cliUbid: String) { }
    companion object {
        val instance = NoOpLoadListener()
    }
}
