/*
 * Runs ExampleActivity in a Robolectric test against a local server and prints the outcome. It
 * pumps the main looper until the activity has stored five ad views and imagesLoaded reports true,
 * or until 30 seconds pass, and then runs four more seconds of looper time. Afterwards it walks
 * each stored view tree with describe, then looks for a picture-in-picture view on the window and
 * for the latest dialog. Finally it lists the events the server received and draws the window into
 * a PNG.
 */
package example

import adserver.AdServerStub
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.views.InAppPIPView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the ad server stand-in, launches ExampleActivity under Robolectric (the host here), then
 * prints what each ad view holds and the events the server received, and writes a PNG of the window.
 * Run it with: mvn -q test-compile exec:exec@example
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() {
        val server = AdServerStub().start()
        try {
            val intent = Intent().putExtra("host", server.host)
            // setup takes the activity through create, start and resume, so onCreate has launched
            // its fetch coroutine before get returns.
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            val deadline = System.currentTimeMillis() + 30_000
            // The loop ends at the deadline even if views are missing or no image arrived, so the
            // rest of the run still prints whatever state was reached.
            while (System.currentTimeMillis() < deadline &&
                (activity.adViews.size < 5 || !imagesLoaded(activity.window.decorView))) {
                // Runs the tasks queued on the main looper, where the activity's coroutine
                // resumes; the sleep gives network threads time between passes.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // Moves the looper clock ahead four seconds, running delayed tasks that fall due
            // within that span.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
            activity.adViews.forEach { (kind, view) ->
                println("== $kind: ${view?.javaClass?.simpleName ?: "no view"}")
                view?.let { describe(it, "   ") }
            }
            (activity.window.decorView as ViewGroup).let { decor ->
                (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<InAppPIPView>()
                    .forEach { println("== picture-in-picture player on the window:"); describe(it, "   ") }
            }
            // Null when no dialog was created; the !! below throws if the dialog has no window.
            ShadowDialog.getLatestDialog()?.let { dialog ->
                println("== interstitial dialog showing: ${dialog.isShowing}")
                describe(dialog.window!!.decorView, "   ")
            }
            println("== events received by the ad server:")
            server.awaitEvents(1, 5_000).forEach { println("   ${it.method} ${it.path} ${it.body}") }
            val window = activity.window.decorView
            // createBitmap throws for a zero width or height, so this relies on the window having
            // been laid out.
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            // The example.png system property overrides the path; otherwise the file goes to
            // target/example.png under the working directory.
            val png = File(System.getProperty("example.png") ?: "target/example.png")
            // The quality argument of 100 has no effect for the lossless PNG format.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== window drawn to ${png.absolutePath}")
        } finally {
            // The server is stopped even when any step above throws.
            server.stop()
        }
    }

    /**
     * True for an ImageView with a drawable and for any view that is neither ImageView nor
     * ViewGroup. A group counts as loaded when it has no image or group children, or when any one
     * such child is loaded. Example: a column holding an empty FrameLayout and an ImageView
     * without a drawable gives true through the FrameLayout.
     */
    private fun imagesLoaded(view: View): Boolean = when (view) {
        is ImageView -> view.drawable != null
        is ViewGroup -> (0 until view.childCount).map { view.getChildAt(it) }
            .filter { it is ImageView || it is ViewGroup }.let { kids -> kids.isEmpty() || kids.any { imagesLoaded(it) } }
        else -> true
    }

    /**
     * Prints one line per view with its class name and size, then recurses into children with two
     * more spaces of indent.
     */
    private fun describe(view: View, indent: String) {
        // Adds the current media URI for a PlayerView and the bitmap size for an ImageView holding
        // a BitmapDrawable; any other drawable adds nothing.
        val detail = when (view) {
            is PlayerView -> " video=${view.player?.currentMediaItem?.localConfiguration?.uri}"
            is ImageView -> (view.drawable as? BitmapDrawable)?.bitmap?.let { " image=${it.width}x${it.height}" } ?: ""
            else -> ""
        }
        println("$indent${view.javaClass.simpleName} ${view.width}x${view.height}$detail")
        // A PlayerView's own child views are not printed, only its media item's URI.
        if (view is ViewGroup && view !is PlayerView) {
            for (i in 0 until view.childCount) describe(view.getChildAt(i), "$indent  ")
        }
    }
}
