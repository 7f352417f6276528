/*
 * Puts a decoded bitmap into an ImageView, then binds the image ad to that view through
 * ImageAdLoader.bindImageAd, treating a null interstitial flag as false.
 */
package ad.player.controls

import android.graphics.Bitmap
import android.widget.ImageView
import model.ImageAd

internal class BitmapLoadAction(
  private val imageView: ImageView,
  private val bitmap: Bitmap,
  private val loader: ImageAdLoader,
  private val imageAd: ImageAd,
  private val cliUbid: String,
  private val isInterstitialAd: Boolean?,
  private val callback: Function1<*, *>?
) {
  fun show() {
    imageView.setImageBitmap(bitmap)
    ImageAdLoader.bindImageAd(loader, imageAd, imageView, cliUbid, isInterstitialAd ?: false, callback as ((Map<String, Any>) -> Unit)?)
  }
}
