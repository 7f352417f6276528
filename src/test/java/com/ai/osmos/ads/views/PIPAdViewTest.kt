/*
 * Exercises the picture-in-picture video ad. PipRun fetches a banner_video ad from an AdServerStub
 * through the SDK, shows it with PIPAdView on a LifecycleActivity, and waits until the floating
 * view is laid out and the StandInExoPlayer reports playing. Each test then acts on the shown view
 * through its controller (named loader here) and checks placement, sizing, dragging, taps, mute,
 * fullscreen, close and lifecycle pause against the player state and the events the server
 * recorded. Each PipRun owns one server, so every run, including the extra ones some tests build,
 * must have its server stopped.
 */
package com.ai.osmos.ads.views

import adserver.AdServerStub
import ads.render.AdListener
import android.app.Activity
import android.content.res.Resources
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.StandInExoPlayer
import com.ai.osmos.ads.views.managers.PIPAdSettings
import com.ai.osmos.core.OsmosSDK
import kotlinx.coroutines.runBlocking
import model.VideoAd
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An Activity with its own small Lifecycle (no LifecycleRegistry here): it tells its observers of onPause. */
class LifecycleActivity : Activity(), LifecycleOwner {
    /**
     * Observers are kept in the order they were added, and each one is later cast to
     * DefaultLifecycleObserver on pause.
     */
    private val observers = mutableListOf<LifecycleObserver>()
    override val lifecycle = object : Lifecycle() {
        override fun addObserver(observer: LifecycleObserver) { observers += observer }
        override fun removeObserver(observer: LifecycleObserver) { observers -= observer }
        // Always reports RESUMED, so an observer that checks the state when it is added sees the
        // activity as running.
        override val currentState get() = State.RESUMED
    }

    override fun onPause() {
        super.onPause()
        // Iterates over a copy so an observer may remove itself during onPause. Every observer
        // must be a DefaultLifecycleObserver, since the cast throws otherwise.
        observers.toList().forEach { (it as DefaultLifecycleObserver).onPause(this) }
    }
}

/** Fetches banner_video from the stand-in server through the SDK and shows it as a PIP, playing. */
class PipRun(width: Int? = null, height: Int? = null, coordinates: AdListener? = null) {
    /**
     * Starts as soon as PipRun is built, before the SDK below is configured with its host; the
     * caller must stop it.
     */
    val server = AdServerStub().start()
    /**
     * setup() carries the activity through create, start and resume, so a test can later pause it
     * through this controller.
     */
    val activityController = Robolectric.buildActivity(LifecycleActivity::class.java).setup()
    val activity: Activity = activityController.get()
    /**
     * Holds only the error code of each error callback, in the order they were reported.
     */
    val errors = mutableListOf<String?>()
    val clicks = mutableListOf<Map<String, Any>>()
    /**
     * All three hosts point to the same local server, so fetch, display and tracking traffic all
     * land in server.events.
     */
    private val sdk = OsmosSDK.clientId("10088").productAdsHost(server.host)
        .displayAdsHost(server.host).eventTrackingHost(server.host).build()
    /**
     * The !! makes construction fail at once if the fetch gives null.
     */
    val ad = runBlocking { sdk.adRenderer().fetchBannerAdsWithAu("ubid-1", "HOME", "banner_video", null, null) }!!
    @Suppress("UNCHECKED_CAST")
    val view = sdk.pipAdView().showAd(activity, ad as Map<String, Any>,
        PIPAdSettings(width, height, coordinates, errorCallback = { code, _, _ -> errors += code })) as PIPAdView
    val loader = view.controller
    /**
     * Throws if it is read before the pip view exists or after it has been cleared.
     */
    val pip get() = loader.pipView!!
    /**
     * The cast holds because ExoPlayer.Builder always builds a StandInExoPlayer. Reading this
     * after the controller has dropped its player throws.
     */
    val player get() = loader.player as StandInExoPlayer

    init {
        view.setAdClickListener { clicks += it }
        // Construction blocks until the view has a nonzero width and the player is playing, so
        // every test starts from a laid-out, playing PIP. The elvis binds as (width ?: 0) > 0.
        waitFor { loader.pipView?.width ?: 0 > 0 && player.isPlaying }
    }

    /** The bodies of the first n events of this kind, waiting for them. */
    fun events(kind: String, n: Int): List<JSONObject> {
        // Recomputed on each call so the wait sees events that arrive while it polls; events of
        // other kinds are filtered out.
        val of = { server.events.filter { it.path == "/events/$kind" } }
        waitFor { of().size >= n }
        // Returns every matching event, which may be more than n, in the order the server recorded
        // them.
        return of().map { JSONObject(it.body) }
    }

    /**
     * Gives the resource id the button's drawable was created from, so icons are compared by
     * resource rather than by pixels.
     */
    fun icon(button: ImageView) = shadowOf(button.drawable).createdFromResId

    /**
     * Looks up a drawable id by name at run time; 0 means there is no such drawable.
     */
    fun drawable(name: String) = activity.resources.getIdentifier(name, "drawable", activity.packageName)
}

@RunWith(RobolectricTestRunner::class)
class PIPAdViewTest {
    /**
     * A fresh PipRun for each test instance; tests that build more runs stop those servers
     * themselves.
     */
    private val run = PipRun()

    @After
    fun stop() = run.server.stop()

    @Test
    fun pipFloatsOnDecorViewAndMutesAndCloses() {
        val decor = run.activity.window.decorView
        assertSame(decor, run.pip.parent)
        // The media item handed to the player must carry the URL from the ad's video element.
        val url = (run.ad["ad"] as VideoAd).elements.value
        assertEquals(url, run.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The PIP starts muted.
        assertEquals(0f, run.player.volume)
        val density = run.activity.resources.displayMetrics.density
        // The default size is 180 dp wide by 320 dp high, converted to pixels with the display
        // density; at density 1.0 that is 180 by 320 pixels.
        assertEquals((180 * density).toInt() to (320 * density).toInt(), run.pip.width to run.pip.height)

        run.pip.muteButton.performClick()
        assertEquals(1f, run.player.volume)
        assertEquals(run.drawable("unmute"), run.icon(run.pip.muteButton))
        run.pip.muteButton.performClick()
        assertEquals(0f, run.player.volume)
        assertEquals(run.drawable("mute"), run.icon(run.pip.muteButton))
        // Each mute toggle sends one video_action event, in toggle order.
        assertEquals(listOf("unmute", "mute"), run.events("video_action", 2).map { it.getString("action_type") })

        val pip = run.pip
        pip.getChildAt(1).performClick() // close: children are video, close, mute, fullscreen
        // Closing removes the view from the decor view and drops the controller's player. The
        // release shows in the StandInExoPlayer clearing its listeners.
        assertNull(pip.parent)
        assertNull(run.loader.player)
        assertTrue((pip.player as StandInExoPlayer).listeners.isEmpty()) // released
    }

    @Test
    fun oversizedPipIsKeptWithinEightyPercentOfTheScreen() {
        val big = PipRun(5000, 5000)
        val screen = Resources.getSystem().displayMetrics
        // A 5000 by 5000 request is capped at 80% of each screen dimension, truncated to int; for
        // example, a 1080-pixel-wide screen gives 864.
        assertEquals((screen.widthPixels * 0.8f).toInt(), big.pip.width)
        assertEquals((screen.heightPixels * 0.8f).toInt(), big.pip.height)
        big.server.stop()
    }

    @Test
    fun placedAtTheCoordinatesWhenBothAreSetElseAtTheBottomEnd() {
        val placed = PipRun(coordinates = AdListener(30, 40))
        // With both coordinates nonzero, the PIP is anchored at top-start and shifted by them as
        // translation.
        assertEquals(Triple(Gravity.TOP or Gravity.START, 30f, 40f),
            Triple((placed.pip.layoutParams as FrameLayout.LayoutParams).gravity, placed.pip.translationX, placed.pip.translationY))
        placed.server.stop()
        // An x of 0 counts as unset, so the PIP falls back to the bottom-end corner.
        val cornered = PipRun(coordinates = AdListener(0, 40))
        assertEquals(Gravity.BOTTOM or Gravity.END, (cornered.pip.layoutParams as FrameLayout.LayoutParams).gravity)
        cornered.server.stop()
    }

    @Test
    fun dragStaysInsideParentAndShortMoveIsATap() {
        val pip = run.pip
        val parent = pip.parent as View
        // Sends single-pointer touches straight to the PIP at the given coordinates.
        fun touch(action: Int, x: Float, y: Float) = pip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A move far outside the parent is clamped, x to 0 and y to the parent height minus the
        // PIP height. A move that long is not taken as a tap.
        touch(MotionEvent.ACTION_MOVE, -5000f, 9000f)
        touch(MotionEvent.ACTION_UP, -5000f, 9000f)
        assertEquals(0f, pip.x)
        assertEquals((parent.height - pip.height).toFloat(), pip.y)
        assertTrue(run.clicks.isEmpty())

        // A 6 by 4 pixel move between down and up counts as a tap, which reaches both the listener
        // and the server as an ad_click.
        touch(MotionEvent.ACTION_DOWN, 60f, 60f)
        touch(MotionEvent.ACTION_UP, 66f, 64f)
        assertEquals("uclid-banner-video", run.clicks.single()["uclid"])
        assertEquals("uclid-banner-video", run.events("ad_click", 1)[0].getString("uclid"))

        // At twice the parent's width the PIP has no room to drag sideways; the wait lets layout
        // apply the new width.
        pip.layoutParams = (pip.layoutParams as FrameLayout.LayoutParams).apply { width = parent.width * 2 }
        waitFor { pip.width > parent.width }
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 300f, 100f)
        assertEquals(0f, pip.x) // wider than its parent: held at the start
    }

    @Test
    fun showingAgainReplacesThePipOnTheWindow() {
        // Shows the same ad again at an explicit 180 by 320. Afterward the decor view must hold
        // exactly one InAppPIPView, the current pip.
        run.loader.show(run.activity, run.ad["ad"] as VideoAd, "ubid-1", 180, 320, null, false) {}
        waitFor { run.player.isPlaying }
        assertEquals(listOf(run.pip), run.activity.window.decorView.all(InAppPIPView::class.java))
    }

    @Test
    fun closingBeforeTheVideoLoadsReportsNoError() {
        run.loader.show(run.activity, run.ad["ad"] as VideoAd, "ubid-1", 180, 320, null, false) {}
        // Captured before the close so the test can wait on this job afterward.
        val load = run.loader.manager.playbackJobs[run.loader.videoView]!!
        Thread.sleep(300) // the load reaches its switch to the main thread, which waits
        run.pip.getChildAt(1).performClick() // close
        waitFor { load.isCompleted }
        // Closing mid-load must let the job finish without any error code reaching the callback.
        assertEquals(emptyList<String?>(), run.errors)
    }

    @Test
    fun fullscreenMovesThePlayerOutAndBackWithItsMuteState() {
        val video = run.loader.videoView
        run.pip.getChildAt(3).performClick() // fullscreen
        val container = run.loader.container!!
        // Fullscreen moves the same video view into the controller's container on the decor view
        // and hides the PIP.
        assertSame(container, video.parent)
        assertSame(run.activity.window.decorView, container.parent)
        assertEquals(View.GONE, run.pip.visibility)

        // The fullscreen mute button belongs to the controller, not the PIP; pressing it unmutes
        // the shared player.
        run.loader.muteButton!!.performClick()
        assertEquals(1f, run.player.volume)
        assertEquals("unmute", run.events("video_action", 1)[0].getString("action_type"))

        container.getChildAt(3).performClick() // exit fullscreen: children are video, close, mute, exit
        assertSame(run.pip, video.parent)
        assertEquals(View.VISIBLE, run.pip.visibility)
        assertEquals(View.GONE, container.visibility)
        // Leaving fullscreen keeps the unmuted volume and shows it on the PIP's mute icon.
        assertEquals(1f, run.player.volume)
        assertEquals(run.drawable("unmute"), run.icon(run.pip.muteButton))

        run.pip.muteButton.performClick() // the PIP's first press after fullscreen mutes
        assertEquals(0f, run.player.volume)
        assertEquals(listOf("unmute", "mute"), run.events("video_action", 2).map { it.getString("action_type") })
    }

    @Test
    fun activityPausePausesThePlayer() {
        run.activityController.pause()
        // Pausing goes through LifecycleActivity.onPause to the observer the PIP registered, which
        // must pause the player.
        assertFalse(run.player.isPlaying)
    }
}
