/*
 * Shows ads in banner views inside a Robolectric activity sized 360 by 640 dp at xhdpi and checks
 * what is drawn, played and tracked. The top-level helpers are shared with the other view tests in
 * this package: all walks the view tree, waitFor pumps the main looper until a condition holds,
 * await polls the stub's tracking events, and sdk and bannerAd build the SDK and fetch one unit.
 * Media loads off the main thread and posts back to it, so the tests poll instead of asserting
 * right after showAd. Broken creatives must leave a hidden placeholder and report one error code.
 */
package com.ai.osmos.ads.views

import adserver.AdServerStub
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Views of type c in the tree under this view, this one included. */
internal fun <T> View.all(c: Class<T>): List<T> = listOfNotNull(if (c.isInstance(this)) c.cast(this) else null) +
    ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(c) } } ?: emptyList())

/** Runs the main looper until the condition holds (IO work hops back to it). */
internal fun waitFor(condition: () -> Boolean) {
    // A 10 s wall-clock limit, so waitFor throws through check instead of hanging when the
    // condition never holds.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling runs whatever work has posted to the main looper; the 20 ms sleep gives
        // background work time between rounds.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}

/** Bodies of the tracking events sent to path, once count of them arrived (or 10 s passed). */
internal fun AdServerStub.await(path: String, count: Int): List<JSONObject> {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        val found = events.filter { it.path == path }
        // Past the deadline it returns what has arrived instead of failing, so the caller's
        // single() or size check reports the short count.
        if (found.size >= count || System.currentTimeMillis() > end) return found.map { JSONObject(it.body) }
        Thread.sleep(20)
    }
}

/**
 * Points the product, display and tracking hosts all at the stub, so fetches and events are
 * recorded.
 */
internal fun AdServerStub.sdk(): OsmosSDK =
    OsmosSDK.clientId("10088010").productAdsHost(host).displayAdsHost(host).eventTrackingHost(host).build()

/**
 * The result is cast to a non-null map, so a null fetch result throws here.
 */
@Suppress("UNCHECKED_CAST")
internal fun OsmosSDK.bannerAd(unit: String) =
    runBlocking { adRenderer().fetchBannerAdsWithAu("ubid-1", "HOME", unit, null, null) } as Map<String, Any>

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BannerAdViewTest {
    private val server = AdServerStub().start()
    private val sdk = server.sdk()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val errors = mutableListOf<String?>()
    // Every reported error code lands in errors, which the failure tests compare with the one
    // expected code.
    private val settings = BannerAdSettings(errorCallback = ErrorCallback { code, _, _ -> errors += code })

    @After
    fun stop() = server.stop()

    // Sets the returned view as the activity's content so it is attached to a window; the !! fails
    // the test if showAd returns null.
    private fun show(ad: Map<String, Any>) =
        sdk.bannerAdView().showAd(activity, ad, settings)!!.also { activity.setContentView(it) }

    @Test
    fun imageBannerShowsTheBitmapAtItsSizeAndTracksClicks() {
        val clicks = mutableListOf<Map<String, Any>>()
        val view = show(sdk.bannerAd("banner_image"))
        val shown = mutableListOf<String>()
        (view as BannerAdView).setAdClickListener { clicks += it }
        view.setViewLoadListener { ad, _ -> shown += ad.uclid }
        // The load listener fires once the image is in place, and it must report this ad's uclid
        // exactly once.
        waitFor { shown.isNotEmpty() }
        assertEquals(listOf("uclid-banner-image"), shown)
        val image = view.all(ImageView::class.java).single()
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertEquals(320 to 50, bitmap.width to bitmap.height)
        // At xhdpi the density is 2, so the 320 by 50 creative gets layout params of 640 by 100
        // pixels while the bitmap keeps its 320 by 50 source size.
        val density = activity.resources.displayMetrics.density
        assertEquals((320 * density).toInt() to (50 * density).toInt(),
            image.layoutParams.width to image.layoutParams.height)

        // One click must reach both the listener, which gets the ad as a map, and the stub's
        // /events/ad_click; the impression must also have been sent exactly once.
        image.performClick()
        assertEquals("uclid-banner-image", clicks.single()["uclid"])
        assertEquals("uclid-banner-image", server.await("/events/ad_click", 1).single().getString("uclid"))
        assertEquals("uclid-banner-image", server.await("/events/ad_impression", 1).single().getString("uclid"))
    }

    @Test
    fun gifBannerShowsTheDecodedImage() {
        val view = show(sdk.bannerAd("banner_gif"))
        waitFor { view.all(ImageView::class.java).any { it.drawable != null } }
        val drawable = view.all(ImageView::class.java).single().drawable
        // A GIF is decoded to a drawable of its source size instead of being rejected as
        // unsupported.
        assertEquals(320 to 50, drawable.intrinsicWidth to drawable.intrinsicHeight)
    }

    @Test
    fun videoBannerPlaysItsUrlMutedAndTracksTheMuteToggle() {
        val view = show(sdk.bannerAd("banner_video"))
        waitFor { view.all(PlayerView::class.java).any { it.player != null } }
        val player = view.all(PlayerView::class.java).single().player!!
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/videos/banner.mp4"))
        // Video starts muted; each tap on the only ImageButton flips the volume between 0 and 1
        // and sends a video_action event.
        assertEquals(0f, player.volume)

        val mute = view.all(ImageButton::class.java).single()
        mute.performClick()
        assertEquals(1f, player.volume)
        mute.performClick()
        assertEquals(0f, player.volume)
        val actions = server.await("/events/video_action", 2).map { it.getString("action_type") }
        // Compared as a set because the two events may arrive in either order.
        assertEquals(setOf("unmute", "mute"), actions.toSet())

        val playerView = view.all(PlayerView::class.java).single()
        // Replacing the content detaches the banner, which must release the player so that
        // playerView.player becomes null.
        activity.setContentView(View(activity))
        assertEquals(null, playerView.player) // detaching releases the player
    }

    @Test
    fun emptyDataShowsTheHiddenPlaceholder() {
        // Empty ad data gives a container whose only child is a TextView kept GONE.
        val view = show(emptyMap()) as ViewGroup
        assertEquals(View.GONE, (view.getChildAt(0) as TextView).visibility)
        assertEquals(1, view.childCount)
    }

    @Test
    fun svgCreativeShowsThePlaceholderAndReportsTheFormat() {
        val view = show(sdk.bannerAd("banner_svg"))
        // An SVG is rejected before any ImageView is added, and only UNSUPPORTED_IMAGE_FORMAT is
        // reported.
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf("UNSUPPORTED_IMAGE_FORMAT"), errors)
        assertEquals(listOf(View.GONE), view.all(TextView::class.java).map { it.visibility })
        assertTrue(view.all(ImageView::class.java).isEmpty())
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun imageThatAnswers404IsReportedOnce() {
        // Built from inline JSON so the image URL can point at a path on the stub that answers
        // 404.
        val json = """{"ads":{"u":[{"uclid":"i","crt":"osmos_sdk/image/v1/banner",
            "elements":{"type":"IMAGE","value":"https://${server.host}/images/missing.png","width":320,"height":50}}]}}"""
        val view = show(sdk.adRenderer().parseDisplayAdResponse(json, "ubid-1", DisplayAdFormat.Banner) as Map<String, Any>)
        waitFor { errors.isNotEmpty() }
        // A 404 counts as NETWORK_FAILURE, reported once, and the ImageView is left without a
        // drawable.
        assertEquals(listOf("NETWORK_FAILURE"), errors)
        assertEquals(null, view.all(ImageView::class.java).single().drawable)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun mediaUrlsWithADotInTheQueryAreShown() {
        // Reading the extension after the last dot would give 2 for both URLs and reject them; the
        // test expects both to show with no error at all.
        for ((type, url) in listOf("IMAGE" to "https://${server.host}/images/banner.png?v=1.2", "VIDEO" to "https://h/clip.mp4?v=1.2")) {
            val json = """{"ads":{"u":[{"uclid":"q","crt":"osmos_sdk/${type.lowercase()}/v1/banner",
                "elements":{"type":"$type","value":"$url","width":320,"height":50}}]}}"""
            val view = show(sdk.adRenderer().parseDisplayAdResponse(json, "ubid-1", DisplayAdFormat.Banner) as Map<String, Any>)
            // Waits only for a drawable or an attached player; the video URL's host is not the
            // stub, so playback itself is not awaited.
            waitFor { view.all(ImageView::class.java).any { it.drawable != null } || view.all(PlayerView::class.java).any { it.player != null } }
        }
        assertEquals(emptyList<String?>(), errors)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun unknownVideoExtensionShowsThePlaceholderAndReportsTheFormat() {
        // .xyz is not a known video extension, so the view must report UNSUPPORTED_VIDEO_FORMAT
        // and add no PlayerView.
        val json = """{"ads":{"u":[{"uclid":"v","crt":"osmos_sdk/video/v1/banner",
            "elements":{"type":"VIDEO","value":"https://h/clip.xyz","width":320,"height":180}}]}}"""
        val ad = sdk.adRenderer().parseDisplayAdResponse(json, "ubid-1", DisplayAdFormat.Banner) as Map<String, Any>
        val view = show(ad)
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf("UNSUPPORTED_VIDEO_FORMAT"), errors)
        assertEquals(listOf(View.GONE), view.all(TextView::class.java).map { it.visibility })
        assertTrue(view.all(PlayerView::class.java).isEmpty())
    }
}
