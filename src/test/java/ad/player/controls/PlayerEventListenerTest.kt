/*
 * Checks the video player's event listener through a PipRun, which shows the banner_video ad and
 * exposes the player, the tracked events and the reported error codes. Robolectric's main looper
 * is advanced by hand, so progress events fire only as that time is let pass.
 */
package ad.player.controls

import android.os.Looper
import androidx.media3.common.PlaybackException
import com.ai.osmos.ads.views.PipRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerEventListenerTest {
    private val run = PipRun()

    @After
    fun stop() = run.server.stop()

    @Test
    fun progressGoesOutEveryIntervalWhilePlayingAndTheVideoLoops() {
        // banner_video has video_progress_sec 5; the stand-in plays 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Progress goes out at 0 s and again at 5 s, the ad's interval; after 6 s both have
        // arrived.
        val progress = run.events("video_progress", 2).take(2)
        assertEquals(listOf(0.0, 5.0), progress.map { it.getDouble("video_view_sec") })
        assertEquals(10.0, progress[1].getDouble("video_duration_sec"), 0.0)

        // Another 5 s passes the 10 s end, so playback must have looped back to near the start,
        // under 2 s in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(run.player.isPlaying && run.player.currentPosition < 2_000)
        assertEquals(emptyList<String?>(), run.errors) // the tracker cancelled on each loop is no error
    }

    @Test
    fun playbackErrorReachesErrorCallbackWithItsType() {
        val error = PlaybackException("down", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        // The error is handed to every registered listener directly; the network-connection code
        // must map to NETWORK_FAILURE.
        run.player.listeners.forEach { it.onPlayerError(error) }
        assertEquals(listOf("NETWORK_FAILURE"), run.errors)
    }
}
