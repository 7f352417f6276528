/*
 * Wraps a two-argument lambda as a Function2 object that forwards each call unchanged.
 */
package ad.player.controls

import model.ImageAd

class ImageAdCallbackWrapper(
  private val callback: (ImageAd, String) -> Unit
) : Function2<ImageAd, String, Unit> {

  override fun invoke(imageAd: ImageAd, cliUbid: String) {
    callback.invoke(imageAd, cliUbid)
  }
}
