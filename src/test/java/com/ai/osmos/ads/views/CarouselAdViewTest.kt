/*
 * Checks the carousel and multi-ad carousel views: card layout, page dots, clicks, which video
 * plays during scrolling, and per-card mute state. showCarousel fetches the stub's carousel unit,
 * whose three cards are two images and a video, shows it, and waits until both images are drawn
 * and the video has a player. Playback follows both the card centred in the RecyclerView and
 * whether the view is on screen, which the tests drive by scrolling the list and by moving the
 * whole view and firing a scroll-changed event. The helpers at the top find dots, loaded images,
 * the video URL and the list.
 */
package com.ai.osmos.ads.views

import adserver.AdServerStub
import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.managers.CarouselAdSettings
import com.ai.osmos.ads.views.managers.MultiAdCarouselSettings
import com.ai.osmos.models.enums.DisplayAdFormat
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Page indicators are TextViews whose text is a bullet; the white one marks the current card.
 */
internal fun View.dots() = all(TextView::class.java).filter { it.text == "•" }

/** The ad images (not the mute button), once each holds its loaded picture. */
internal fun View.loadedImages() = all(ImageView::class.java).filter { it !is ImageButton && it.drawable != null }

/**
 * Null until a player is attached; single() fails if the tree holds no PlayerView or more than
 * one.
 */
internal fun View.videoUrl() = all(PlayerView::class.java).single().player?.currentMediaItem?.localConfiguration?.uri?.toString()

internal fun View.list() = all(RecyclerView::class.java).single()

@RunWith(RobolectricTestRunner::class)
class CarouselAdViewTest {
    private val server = AdServerStub().start()
    private val sdk = server.sdk()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Set by the item click listener to the ad map, the card map and the URL.
    private var clicked: Triple<Map<String, Any>, Map<String, Any>, String>? = null

    @After
    fun stop() = server.stop()

    @Suppress("UNCHECKED_CAST")
    private fun showCarousel(): View {
        val ad = runBlocking { sdk.adRenderer().fetchCarouselAdWithAu("ubid-1", "HOME", "carousel", null, null) }
        val view = sdk.carouselAdView().showAd(activity, ad as Map<String, Any>, CarouselAdSettings()) as CarouselAdView
        view.setAdItemClickListener { a, card, url -> clicked = Triple(a, card, url) }
        activity.setContentView(view)
        // Two loaded images plus a video URL mean all three cards are ready.
        waitFor { view.loadedImages().size == 2 && view.videoUrl() != null }
        return view
    }

    @Test
    fun showsTheCardsAndATapReachesTheListenerAndTheServer() {
        val view = showCarousel()
        assertEquals(3, view.list().childCount)
        assertEquals(3, view.dots().size)
        assertEquals("https://${server.host}/videos/card3.mp4", view.videoUrl())

        // Child 1 is the second card, so its destination URL must come back both as the card's
        // destination_url and as the third argument.
        view.list().getChildAt(1).performClick()
        assertEquals("uclid-carousel", clicked!!.first["uclid"])
        assertEquals("https://shop.example/p/card2", clicked!!.second["destination_url"])
        assertEquals("https://shop.example/p/card2", clicked!!.third)
        assertEquals("uclid-carousel", server.await("/events/ad_click", 1).single().getString("uclid"))

        val playerView = view.all(PlayerView::class.java).single()
        activity.setContentView(View(activity))
        assertEquals(null, playerView.player) // detaching releases the player
    }

    @Test
    fun scrollingMovesTheWhiteDotAndThePlayingVideoToTheCentredCard() {
        val view = showCarousel()
        val player = view.all(PlayerView::class.java).single().player!!
        // Index of the current card's dot, or -1 when none is white.
        fun whiteDot() = view.dots().indexOfFirst { it.currentTextColor == Color.WHITE }
        assertEquals(0, whiteDot())

        // Scrolling far past the end settles on the last card, index 2, the video; scrolling back
        // to the start pauses it, and returning makes it play again.
        view.list().scrollBy(10_000, 0)
        waitFor { whiteDot() == 2 }
        view.list().scrollBy(-10_000, 0)
        waitFor { whiteDot() == 0 }
        assertFalse(player.isPlaying)
        view.list().scrollBy(10_000, 0)
        waitFor { whiteDot() == 2 && player.isPlaying }
    }

    @Test
    fun aPlayerResumedOnScrollingBackStaysPausedOnceExclusivePlayPausedIt() {
        val view = showCarousel()
        val playerView = view.all(PlayerView::class.java).single()
        val player = playerView.player!!
        // Moves the whole carousel and fires the tree's scroll-changed callback by reflection,
        // which is how the view notices it left or re-entered the screen.
        fun moveTo(y: Float) { view.translationY = y; ReflectionHelpers.callInstanceMethod<Unit>(playerView.viewTreeObserver, "dispatchOnScrollChanged") }
        moveTo(0f)
        // At 100000 px down the view is off screen, so its video pauses; moving back resumes it.
        moveTo(100_000f)
        assertFalse(player.isPlaying)
        moveTo(0f)
        assertTrue(player.isPlaying)

        (view as CarouselAdView).controller.videoController.playExclusive(PlayerView(activity))
        moveTo(100_000f)
        moveTo(0f)
        assertFalse(player.isPlaying)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun eachVideoCardsMuteButtonShowsItsOwnPlayersState() {
        // Two video cards, each with its own player, so each mute button must follow only its own
        // player.
        val json = """{"ads":{"u":[{"uclid":"c","crt":"osmos_sdk/carousel/v1/c","elements":{"carousel_cards":[
            {"media":{"value":"https://h/a.mp4","height":250,"width":300,"type":"VIDEO"},"destination_url":"https://d"},
            {"media":{"value":"https://h/b.mp4","height":250,"width":300,"type":"VIDEO"},"destination_url":"https://d"}]}}]}}"""
        val ad = sdk.adRenderer().parseDisplayAdResponse(json, "ubid-1", DisplayAdFormat.Carousel) as Map<String, Any>
        val view = sdk.carouselAdView().showAd(activity, ad, CarouselAdSettings())!!
        activity.setContentView(view)
        waitFor { view.all(PlayerView::class.java).count { it.player != null } == 2 }
        val players = view.all(PlayerView::class.java).map { it.player!! }
        val buttons = view.all(ImageButton::class.java)
        fun icon(i: Int) = shadowOf(buttons[i].drawable).createdFromResId
        fun drawable(name: String) = activity.resources.getIdentifier(name, "drawable", activity.packageName)

        // Tapping the first button unmutes only the first player; its button then shows the unmute
        // drawable while the other keeps mute.
        buttons[0].performClick()
        assertEquals(listOf(1f, 0f), players.map { it.volume })
        assertEquals(listOf(drawable("unmute"), drawable("mute")), listOf(icon(0), icon(1)))
    }

    @Test
    fun emptyDataShowsAHiddenPlaceholder() {
        // Both views answer empty data the same way, with a single hidden TextView.
        for (view in listOf(
            sdk.carouselAdView().showAd(activity, emptyMap(), CarouselAdSettings()),
            sdk.multiAdCarouselView().showAd(activity, emptyMap(), MultiAdCarouselSettings())
        )) {
            val only = (view as ViewGroup).getChildAt(0)
            assertEquals(1, view.childCount)
            assertTrue(only is TextView && only.visibility == View.GONE)
        }
    }
}
