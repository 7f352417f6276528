/*
 * Drives a multi-ad carousel end to end under Robolectric. It fetches a carousel response from a
 * local AdServerStub through the SDK and shows it in a MultiAdCarouselView on a real Activity. It
 * then checks the rendered items, the click path to both the listener and the server, and that the
 * player is cleared when the view is detached.
 */
package com.ai.osmos.ads.views

import adserver.AdServerStub
import android.app.Activity
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.views.managers.MultiAdCarouselSettings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiAdCarouselViewTest {
    private val server = AdServerStub().start()

    @After
    fun stop() = server.stop()

    @Suppress("UNCHECKED_CAST")
    @Test
    fun showsBothAdsAndATapReachesTheListenerAndTheServer() {
        val sdk = server.sdk()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // runBlocking is needed because the fetch is a suspend call. The unchecked cast on the
        // next line treats its result as the map that showAd takes.
        val ads = runBlocking { sdk.adRenderer().fetchMultiAdCarouselWithAu("ubid-1", "HOME", "multi", 5, null, null) }
        val view = sdk.multiAdCarouselView().showAd(activity, ads as Map<String, Any>, MultiAdCarouselSettings()) as MultiAdCarouselView
        var clicked: Map<String, Any>? = null
        view.setAdClickListener { clicked = it }
        activity.setContentView(view)
        // Image loading and video setup finish asynchronously, so the assertions wait for one
        // loaded image and a set video URL; the two uclids below show one image item and one video
        // item.
        waitFor { view.loadedImages().size == 1 && view.videoUrl() != null }

        assertEquals(2, view.list().childCount)
        assertEquals(2, view.dots().size)
        assertEquals("https://${server.host}/videos/multi.mp4", view.videoUrl())

        // The server's ad_click list is awaited at one entry, then at two, and the second click is
        // read at index 1, so the events must arrive in click order.
        view.list().getChildAt(0).performClick()
        assertEquals("uclid-multi-image", clicked!!["uclid"])
        assertEquals("uclid-multi-image", server.await("/events/ad_click", 1).single().getString("uclid"))
        view.list().getChildAt(1).performClick()
        assertEquals("uclid-multi-video", clicked!!["uclid"])
        assertEquals("uclid-multi-video", server.await("/events/ad_click", 2)[1].getString("uclid"))

        val playerView = view.all(PlayerView::class.java).single()
        // Replacing the content view detaches the carousel, and the detach path must leave the
        // PlayerView without a player.
        activity.setContentView(android.view.View(activity))
        assertEquals(null, playerView.player) // detaching releases the player
    }
}
