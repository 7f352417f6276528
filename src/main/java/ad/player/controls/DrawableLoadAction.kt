/*
 * Puts a decoded drawable, such as an animated GIF, into an ImageView, then binds the image ad to
 * that view through ImageAdLoader.bindImageAd; a null interstitial flag means false.
 */
package ad.player.controls

import android.graphics.drawable.Drawable
import android.widget.ImageView
import model.ImageAd

internal class DrawableLoadAction(
  private val imageView: ImageView,
  private val drawable: Drawable,
  private val loader: ImageAdLoader,
  private val imageAd: ImageAd,
  private val cliUbid: String,
  private val isInterstitialAd: Boolean?,
  private val callback: Function1<*, *>?
) {
  fun show() {
    imageView.setImageDrawable(drawable)
    ImageAdLoader.bindImageAd(loader, imageAd, imageView, cliUbid, isInterstitialAd ?: false, callback as ((Map<String, Any>) -> Unit)?)
  }
}
