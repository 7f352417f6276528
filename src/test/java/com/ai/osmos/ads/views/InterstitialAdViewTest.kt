/*
 * Checks interstitial ads, which the view opens in a dialog over the activity: the image or video
 * shown, where the window sits, when the close button appears, and what closing releases. Dialog
 * content is found by walking the latest dialog's decor view through inDialog. ShadowLooper
 * advances time for the close-button delay, while waitFor still pumps the looper for media loads.
 * An unsupported creative must report its code and open no dialog.
 */
package com.ai.osmos.ads.views

import adserver.AdServerStub
import ads.render.AdListener
import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.utils.error.ErrorCallback
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class InterstitialAdViewTest {
    private val server = AdServerStub().start()
    private val sdk = server.sdk()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val errors = mutableListOf<String?>()

    @After
    fun stop() = server.stop()

    private fun show(unit: String) = sdk.interstitialAdView().showAd(activity, sdk.bannerAd(unit),
        InterstitialAdSettings(errorCallback = ErrorCallback { code, _, _ -> errors += code }))!!

    /**
     * Empty list when no dialog has been shown yet, so callers can poll without null checks.
     */
    private fun <T> inDialog(c: Class<T>) = ShadowDialog.getLatestDialog()?.window?.decorView?.all(c).orEmpty()

    @Test
    fun imageInterstitialShowsTheImageAndItsCloseButtonAfterTheDelay() {
        show("interstitial_image")
        // The image is in once a non-button ImageView holds a drawable; the close ImageButton is
        // left out of the check.
        waitFor { inDialog(ImageView::class.java).any { it !is ImageButton && it.drawable != null } }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val close = inDialog(ImageButton::class.java).single()
        // close_button_sec is 2: hidden one second on, shown at two
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, close.visibility)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, close.visibility)
        assertEquals("uclid-interstitial", server.await("/events/ad_impression", 1).single().getString("uclid"))

        // The looper is idled once more so work queued by the click runs before the dialog is
        // checked.
        close.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun placementFollowsCoordinatesElseAlignmentAndCloseDefaultsToThreeSeconds() {
        // Shows banner_image and returns the new dialog's window attributes; waiting until the
        // latest dialog differs from before stops the earlier dialog from being read again.
        fun open(coordinates: AdListener): WindowManager.LayoutParams {
            val before = ShadowDialog.getLatestDialog()
            sdk.interstitialAdView().showAd(activity, sdk.bannerAd("banner_image"),
                InterstitialAdSettings(alignment = Gravity.BOTTOM, coordinates = coordinates))
            waitFor { ShadowDialog.getLatestDialog() !== before &&
                inDialog(ImageView::class.java).any { it !is ImageButton && it.drawable != null } }
            return ShadowDialog.getLatestDialog().window!!.attributes
        }
        val placed = open(AdListener(40, 60))
        // With both offsets set, 40 and 60, the window is pinned with START or TOP gravity at x 40
        // and y 60, and the BOTTOM alignment is ignored.
        assertEquals(Triple(Gravity.START or Gravity.TOP, 40, 60), Triple(placed.gravity, placed.x, placed.y))
        // banner_image has no close_button_sec: the close button shows after 3 s
        val close = inDialog(ImageButton::class.java).single()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, close.visibility)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, close.visibility)
        // with only one offset set, the alignment places it
        assertEquals(Gravity.BOTTOM, open(AdListener(0, 60)).gravity)
    }

    @Test
    fun videoInterstitialPlaysItsUrlAndClosingReleasesThePlayer() {
        show("banner_video")
        waitFor { inDialog(PlayerView::class.java).any { it.player != null } }
        val playerView = inDialog(PlayerView::class.java).single()
        val player = playerView.player!!
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/videos/banner.mp4"))
        assertTrue(player.isPlaying)

        // Three seconds passes the close delay; clicking the first ImageButton must detach the
        // player from its view and leave it in STATE_IDLE.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        inDialog(ImageButton::class.java).first().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(playerView.player)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun svgCreativeShowsThePlaceholderAndReportsTheFormat() {
        val view = show("banner_svg")
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf("UNSUPPORTED_IMAGE_FORMAT"), errors)
        assertEquals(listOf(View.GONE), view.all(TextView::class.java).map { it.visibility })
        // No dialog is ever created for a rejected SVG; the returned view holds only the hidden
        // placeholder.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
