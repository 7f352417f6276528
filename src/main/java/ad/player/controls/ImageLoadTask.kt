/*
 * Downloads an ad image and shows it in an ImageView, choosing the decoder from the URL path's
 * extension. The GIF and bitmap paths read the stream in the caller's coroutine context, then
 * switch to the main thread to hand the result to DrawableLoadAction or BitmapLoadAction. Any
 * exception along the way becomes an ApiException passed to the loader's errorCallback.
 */
package ad.player.controls

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import ads.error.ApiException
import ads.error.ErrorType
import model.ImageAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer

internal class ImageLoadTask(
  private val imageUrl: String?,
  private val loader: ImageAdLoader,
  private val imageView: ImageView,
  private val imageAd: ImageAd,
  private val cliUbid: String,
  private val isInterstitialAd: Boolean?,
  private val callback: Function1<*, *>?
) {

  suspend fun load() {
    // A null URL ends the task with no display and no error callback.
    val url = imageUrl ?: return
    try {
      when {
        // The query string is dropped first, so banner.gif?w=300 takes the GIF path; the match is
        // case-sensitive, so .GIF falls to the bitmap path.
        url.substringBefore('?').endsWith(".svg") -> {
          // Caught by the handler below and reported like any other failure.
          throw ApiException(ErrorType.UNSUPPORTED_IMAGE_FORMAT)
        }

        url.substringBefore('?').endsWith(".gif") -> {
          loadGif(url)
        }

        else -> {
          loadBitmap(url)
        }
      }
    } catch (e: Exception) {

      val errorMsg = ErrorMessageFormatter.format(e, StringBuilder("Image load failed: "))
      val apiException = ApiException(
        // A failed download is a network failure; anything else is taken as an unusable image.
        errorCode = if (e is IOException) ErrorType.NETWORK_FAILURE.errorCode else "ERROR_UNSUPPORTED_IMAGE_FORMAT",
        errorMessage = errorMsg,
        e = e
      )

      // Trigger error callback
      loader.errorCallback?.onError(apiException.errorCode, apiException.errorMessage, apiException)
    }
  }


  private suspend fun loadGif(url: String) {
    URL(url).openStream().use { input ->
      val data = input.readBytes()
      // ImageDecoder needs API 28; below that this branch is skipped and nothing is shown.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(ByteBuffer.wrap(data))
        val drawable = ImageDecoder.decodeDrawable(source)
        if (drawable is AnimatedImageDrawable) {
          // Animation starts before the drawable reaches the view.
          drawable.start()
        }
        // View updates must run on the main thread.
        withContext(Dispatchers.Main) {
          DrawableLoadAction(imageView, drawable, loader, imageAd, cliUbid, isInterstitialAd, callback).show()
        }
      }
    }
  }

  private suspend fun loadBitmap(url: String) {
    URL(url).openStream().use { input ->
      val bitmap = BitmapFactory.decodeStream(input)
      withContext(Dispatchers.Main) {
        BitmapLoadAction(imageView, bitmap, loader, imageAd, cliUbid, isInterstitialAd, callback).show()
      }
    }
  }
}
