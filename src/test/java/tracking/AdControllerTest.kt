/*
 * Checks that an AdController, used through the AdTracker interface, turns each track call into a
 * POST to the matching events endpoint. Delivery is asynchronous, so the test waits for five
 * events and compares them sorted. Before comparing, it removes the client_id and cli_ubid that
 * every body must carry.
 */
package tracking

import adserver.AdServerStub
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.MainScope
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdControllerTest {
    @Test
    fun eachTrackCallReachesTheServerThroughItsWorker() {
        val server = AdServerStub().start()
        try {
            // The last argument carries the server URL that the events reach; the two empty
            // strings are the other host arguments.
            val config = SdkConfig("10088", false, "", "", "https://${server.host}")
            val tracker: AdTracker = AdController(RuntimeEnvironment.getApplication(), AdConfigHolder(MainScope(), config), config)
            tracker.trackClick("c1", "u1")
            // A video click goes to the same ad_click endpoint as a plain click.
            tracker.trackVideoClick("c2", "u1")
            // Impressions carry position 1 in the body.
            tracker.trackImpression("c3", "u1")
            // MUTE is sent as action_type "mute", and 3f prints as 3.
            tracker.trackVideoAction("c4", "u1", VideoActionType.MUTE, 3f)
            tracker.trackProgress("c5", "u1", 4f, 10f)
            val got = server.awaitEvents(5, 10_000).map { e ->
                val body = JSONObject(e.body)
                assertEquals("10088", body.remove("client_id"))
                assertEquals("u1", body.remove("cli_ubid"))
                "${e.path} $body"
            }
            assertEquals(
                listOf(
                    "/events/ad_click {\"uclid\":\"c1\"}",
                    "/events/ad_click {\"uclid\":\"c2\"}",
                    "/events/ad_impression {\"uclid\":\"c3\",\"position\":1}",
                    "/events/video_action {\"uclid\":\"c4\",\"video_view_sec\":3,\"action_type\":\"mute\"}",
                    "/events/video_progress {\"uclid\":\"c5\",\"video_view_sec\":4,\"video_duration_sec\":10}"
                ), got.sorted()
            )
        } finally {
            server.stop()
        }
    }
}
