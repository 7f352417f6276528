/*
 * Checks the event client that registerEvent hands out. Each register call posts one event to its
 * own /events path with its fields plus client_id, cli_ubid and every TrackingParams entry, and
 * returns non-null on success. An unreachable host makes the call return null and report
 * NETWORK_FAILURE once through the ErrorCallback.
 */
package tracking

import adserver.AdServerStub
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.events.TrackingParams
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class EventTrackingClientTest {
    /**
     * Builds a separate SDK on each call, with the tracking host as the only host it sets.
     */
    private fun events(host: String) = OsmosSDK.clientId("10088").eventTrackingHost(host).build().registerEvent()

    @Test
    fun eachKindPostsItsFieldsWithTheTrackingParamsMergedIn() = runBlocking {
        val server = AdServerStub().start()
        try {
            // The source and the extra sku_id key must appear in every body alongside the event's
            // own fields.
            val tp = TrackingParams.builder().source("test").add("sku_id", "tp-sku").build()
            val e = events(server.host)
            listOf(
                e.registerAdClickEvent("u1", "c1", tp, null),
                e.registerViewProductEvent("u1", "s1", 9.5f, null, tp, null),
                e.registerAdd2CartEvent("u1", "s1", null, "m1", tp, null),
                e.registerPurchaseEvent("u1", 3, "o1", listOf("s1", "s2"), tp, null),
                e.registerAdImpressionEvent("u1", "c1", 2, tp, null),
                e.registerVideoProgressEvent("u1", "c1", 5f, 30f, tp, null),
                e.registerVideoActionEvent("u1", "c1", 7f, VideoActionType.PAUSE, tp, null)
            ).forEach { assertNotNull(it) }
            // Expected bodies in unquoted JSON, which JSONObject parses. Only the fields each
            // event adds are listed; the shared ones are merged in below.
            val expected = listOf(
                "ad_click" to "{uclid:c1}",
                "view_product" to "{price:9.5}",
                "add_to_cart" to "{merchant_id:m1}",
                "purchase" to "{sales:3,order_id:o1,products:[s1,s2]}",
                "ad_impression" to "{uclid:c1,position:2}",
                "video_progress" to "{uclid:c1,video_view_sec:5,video_duration_sec:30}",
                "video_action" to "{uclid:c1,video_view_sec:7,action_type:pause}"
            )
            val got = server.events
            // Every event must be a POST, one per call, in call order.
            assertEquals(expected.map { "POST /events/${it.first}" }, got.map { "${it.method} ${it.path}" })
            got.zip(expected).forEach { (request, pair) ->
                val body = JSONObject(request.body)
                val want = JSONObject(pair.second).put("client_id", "10088").put("cli_ubid", "u1").put("source", "test")
                // Values are compared as strings, so only their printed form must match, not their
                // number type.
                want.keys().forEach { assertEquals(pair.first + "." + it, want.get(it).toString(), body.get(it).toString()) }
                assertEquals(pair.first, "tp-sku", body.getString("sku_id"))
            }
            // The view_product body must have no merchant_id key, so fields are not shared across
            // event kinds.
            assertEquals(false, JSONObject(got[1].body).has("merchant_id"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun unreachableHostReportsOnceAndGivesNull() = runBlocking {
        // Binds and frees a port at once, so nothing listens there and the connection fails.
        val port = ServerSocket(0).use { it.localPort }
        val errors = mutableListOf<String?>()
        val result = events("localhost:$port").registerAdClickEvent("u1", "c1", null, ErrorCallback { code, _, _ -> errors += code })
        assertNull(result)
        // The failure is reported exactly once, and the call returns null instead of throwing.
        assertEquals(listOf("NETWORK_FAILURE"), errors)
    }
}
