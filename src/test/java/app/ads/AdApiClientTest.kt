/*
 * Exercises the ad fetcher's HTTP contract against AdServerStub: which method, path and query or
 * JSON body each fetch sends, and what it returns. Each test builds the SDK with product and
 * display hosts aimed at the stub, calls one fetch with a shared ErrorCallback that appends each
 * reported code to errors, then reads the single recorded request. Results are maps whose
 * response.data entry holds the raw JSON string, which data and adCounts unpack. The last test
 * points the hosts at a missing path and a closed port to check that failures give null and one
 * error each.
 */
package app.ads

import adserver.AdServerStub
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.ads.ContextTargeting
import com.ai.osmos.models.ads.CustomLabelTargeting
import com.ai.osmos.models.ads.GeoTargeting
import com.ai.osmos.models.ads.PlatformTargeting
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import model.PageType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AdApiClientTest {
    private val server = AdServerStub().start()
    private val errors = mutableListOf<String?>()
    /**
     * Keeps only the error code, so each failing fetch should add exactly one entry.
     */
    private val callback = ErrorCallback { code, _, _ -> errors += code }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun fetcher(productHost: String = server.host, displayHost: String = server.host) =
        OsmosSDK.clientId("10088").productAdsHost(productHost).displayAdsHost(displayHost).build().adFetcherSDK()

    private fun data(result: Map<String, Any?>?) = (result!!["response"] as Map<*, *>)["data"] as String

    /**
     * Counts ads per unit key under ads; for example {"ads":{"multi":[a,b]}} gives multi to 2.
     */
    private fun adCounts(result: Map<String, Any?>?): Map<String, Int> {
        val ads = JSONObject(data(result)).getJSONObject("ads")
        return ads.keys().asSequence().associateWith { ads.getJSONArray(it).length() }
    }

    @Test
    fun plaSendsPageAndFiltersAsQueryWithListKeysInBrackets() = runBlocking {
        val filter = ProductAdsFilter.create(categoryId = "c1", brands = listOf("b1", "b2"))
        val result = fetcher().fetchPlaAds("u1", PageType.CATEGORY, 2, "shoes", filter, callback)
        val request = server.requests.single()
        assertEquals("GET /sda", "${request.method} ${request.path}")
        // The query must hold exactly these keys: fixed client and OS fields are added to the
        // caller's, the keyword string goes out as page_name, and a list filter such as brands
        // becomes repeated brands[] keys while a single value like categoryId keeps its plain
        // name.
        assertEquals(mapOf("cli_ubid" to listOf("u1"), "page_type" to listOf("CATEGORY"), "pcnt" to listOf("2"),
            "client_id" to listOf("10088"), "os_name" to listOf("ANDROID"), "os_version" to listOf("2.0.1"),
            "page_name" to listOf("shoes"), "categoryId" to listOf("c1"), "brands[]" to listOf("b1", "b2")), request.query)
        // With pcnt 2 the answer holds sku-2 but not sku-3, so the count limits the returned
        // products.
        assertTrue(data(result).contains("sku-2"))
        assertFalse(data(result).contains("sku-3"))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun searchPageWithoutFiltersSendsTheKeywordAndNoEmptyPageName() = runBlocking {
        // An empty page name must be dropped rather than sent as an empty page_name, and the
        // search text goes out as a keywords[] list.
        fetcher().fetchPlaSearchPageAds("u1", 1, "rain jacket", "", null, callback)
        val query = server.requests.single().query
        assertEquals(listOf("SEARCH"), query["page_type"])
        assertEquals(listOf("rain jacket"), query["keywords[]"])
        assertFalse(query.containsKey("page_name"))
    }

    @Test
    fun tpaPostsItsParametersAsJsonBody() = runBlocking {
        val result = fetcher().fetchTpaPageAds("u1", 2, listOf("sku-1", 7), null, ProductAdsFilter.brands(listOf("b1")), callback)
        val request = server.requests.single()
        assertEquals("POST /sda/v1", "${request.method} ${request.path}")
        val body = JSONObject(request.body)
        // The body holds exactly these six keys: the null argument adds none, and no OS fields are
        // sent.
        assertEquals(setOf("cli_ubid", "pcnt", "page_type", "client_id", "sku_ids", "brands"), body.keys().asSequence().toSet())
        assertEquals("TPA", body.getString("page_type"))
        assertEquals(2, body.getInt("pcnt"))
        // sku_ids keeps each element's JSON type, so the Int 7 is not turned into a string.
        assertEquals("[\"sku-1\",7]", body.getJSONArray("sku_ids").toString())
        assertEquals("[\"b1\"]", body.getJSONArray("brands").toString())
        assertTrue(data(result).contains("sku-1"))
    }

    @Test
    fun displayByAdUnitSendsUnitsAndTargetingKeys() = runBlocking {
        val targeting = listOf(GeoTargeting.create(storeIds = listOf("s1", "s2"), city = "Pune"), PlatformTargeting.device("android"))
        val result = fetcher().fetchDisplayAdsWithAu("u1", null, 1, listOf("banner_image", "multi"), targeting, callback)
        val request = server.requests.single()
        assertEquals("GET /v2/bsda", "${request.method} ${request.path}")
        // Targeting fields go out with an f. prefix, and a list such as storeIds becomes one
        // repeated f.store_id key per value.
        assertEquals(mapOf("client_id" to listOf("10088"), "cli_ubid" to listOf("u1"), "pcnt" to listOf("1"),
            "au[]" to listOf("banner_image", "multi"), "f.store_id" to listOf("s1", "s2"), "f.city" to listOf("Pune"),
            "f.device" to listOf("android")), request.query)
        // With pcnt 1, each requested unit gets one ad.
        assertEquals(mapOf("banner_image" to 1, "multi" to 1), adCounts(result))
    }

    @Test
    fun displayByPageTypeSendsNoUnitsAndLaterTargetingWins() = runBlocking {
        val targeting = listOf(ContextTargeting.keyword(listOf("a")), ContextTargeting.keyword(listOf("b")),
            CustomLabelTargeting.create(customLabel0 = emptyList()))
        val result = fetcher().fetchDisplayAdsWithPt("u1", "HOME", 2, targeting, callback)
        val request = server.requests.single()
        assertEquals("GET /v2/bsda/pt", "${request.method} ${request.path}")
        // Only f.keyword b is sent: a later targeting of the same key replaces an earlier one, an
        // empty custom label list adds no key, and no au[] is sent because the page type selects
        // the units.
        assertEquals(mapOf("client_id" to listOf("10088"), "cli_ubid" to listOf("u1"), "page_type" to listOf("HOME"),
            "pcnt" to listOf("2"), "f.keyword" to listOf("b")), request.query)
        assertEquals(2, adCounts(result)["multi"])
        assertTrue(adCounts(result).keys.containsAll(listOf("banner_image", "carousel", "interstitial_image")))
    }

    @Test
    fun failedRequestsReturnNullAndReportOnce() = runBlocking {
        // Binding port 0 yields a free port that is closed again at once, so the display host
        // refuses connections, while the product host gets a /missing path; both failures must
        // report the same code.
        val freePort = ServerSocket(0).use { it.localPort }
        val sdk = fetcher(productHost = "${server.host}/missing", displayHost = "localhost:$freePort")
        assertNull(sdk.fetchPlaHomePageAds("u1", 1, null, null, callback))
        assertEquals(listOf("NETWORK_FAILURE"), errors)
        assertNull(sdk.fetchDisplayAdsWithPt("u1", "HOME", 1, null, callback))
        assertEquals(listOf("NETWORK_FAILURE", "NETWORK_FAILURE"), errors)
    }
}
