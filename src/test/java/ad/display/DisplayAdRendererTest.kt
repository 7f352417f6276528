/*
 * Drives the display-ad renderer against a local AdServerStub and checks how each ad-unit answer
 * becomes a typed ad: banner image and video, carousel cards, and a multi-ad unit returned as a
 * list. Each test instance builds one SDK with its product, display and tracking hosts all pointed
 * at the stub, so every request, such as the /v2/bsda call checked first, lands in
 * server.requests. parsingRules instead passes raw JSON straight to parseDisplayAdResponse, to pin
 * down how cards, missing elements and bad input are handled. The last test checks the flattened
 * map AdMaps builds from a parsed ad.
 */
package ad.display

import adserver.AdServerStub
import ads.util.AdMaps
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.models.enums.DisplayAdFormat
import kotlinx.coroutines.runBlocking
import model.AdContainerSpec
import model.CarouselAd
import model.ImageAd
import model.VideoAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisplayAdRendererTest {
    private val server = AdServerStub().start()
    private val renderer = OsmosSDK.clientId("10088010").productAdsHost(server.host)
        .displayAdsHost(server.host).eventTrackingHost(server.host).build().adRenderer()

    @After
    fun stop() = server.stop()

    /**
     * Fetches one unit on the HOME page for ubid-1 with no targeting and no error callback, and
     * returns the ad under the "ad" key; the !! makes a null result fail the test at once.
     */
    private fun banner(unit: String) =
        runBlocking { renderer.fetchBannerAdsWithAu("ubid-1", "HOME", unit, null, null) }!!["ad"]

    @Test
    fun imageBannerComesBackAsImageAdWithItsFields() {
        val ad = banner("banner_image") as ImageAd
        assertEquals("ubid-1", ad.cliUbid)
        assertTrue(ad.uclid.isNotEmpty() && ad.crt.isNotEmpty())
        assertTrue(ad.elements.value.matches(Regex("https://${server.host}/images/.+\\.png")))
        assertEquals(320, ad.elements.width)
        assertEquals(50, ad.elements.height)
        // single() needs exactly one /v2/bsda request, so the banner fetch must not repeat it;
        // query values are lists because a key may repeat, as au[] does for several units.
        val query = server.requests.single { it.path == "/v2/bsda" }.query
        assertEquals(listOf("banner_image"), query["au[]"])
        assertEquals(listOf("1"), query["pcnt"])
    }

    @Test
    fun videoBannerComesBackAsVideoAdWithItsTimings() {
        val ad = banner("banner_video") as VideoAd
        assertTrue(ad.elements.value.endsWith(".mp4"))
        assertTrue(ad.elements.videoProgressSec != null && ad.elements.closeButtonSec != null)
    }

    @Test
    fun carouselComesBackWithItsCards() {
        val result = runBlocking { renderer.fetchCarouselAdWithAu("ubid-1", "HOME", "carousel", null, null) }!!
        val cards = (result["ad"] as CarouselAd).elements.carouselCards
        // Card order follows the response, two images then one video; uppercase keeps the check
        // independent of the case the server sends.
        assertEquals(listOf("IMAGE", "IMAGE", "VIDEO"), cards.map { it.media.type.uppercase() })
        assertTrue(cards.all { it.media.value.isNotEmpty() && it.destinationUrl.isNotEmpty() })
    }

    @Test
    fun multiAdUnitComesBackAsList() {
        val result = runBlocking {
            renderer.fetchMultiAdCarouselWithAu("ubid-1", "HOME", "multi", 5, null, null)
        }!!
        // Five ads were asked for but two come back, one image and one video, so the list is not
        // padded to the requested count.
        val ads = result["ad"] as List<*>
        assertEquals(2, ads.size)
        assertTrue(ads.all { it is AdContainerSpec })
        assertEquals(setOf("IMAGE", "VIDEO"), ads.map { (it as AdContainerSpec).elements.type.uppercase() }.toSet())
    }

    @Test
    fun parsingRules() {
        // Built directly from an SdkConfig rather than through the builder; only
        // parseDisplayAdResponse is called on it, with JSON given inline.
        val parser = DisplayAdRenderer(SdkConfig("1", false, "https://h", "https://h", "https://h"))
        // carousel_cards decides the type, whatever "type" says
        val carousel = """{"ads":{"u":[{"uclid":"c1","elements":{"type":"IMAGE","carousel_cards":[
            {"media":{"value":"https://h/a.png","height":5,"width":6,"type":"IMAGE"},"destination_url":"https://d"},
            {"destination_url":"no media: dropped"}]}}]}}"""
        // Only the card with media is kept; the second card, which has none, is dropped, so a
        // carousel with partial cards still parses.
        val parsed = parser.parseDisplayAdResponse(carousel, "u1", DisplayAdFormat.Carousel)["ad"] as CarouselAd
        assertEquals(1, parsed.elements.carouselCards.size)
        // an ad without elements is skipped; a unit of several ads becomes multi-ad items
        val skipped = """{"ads":{"a":[{"uclid":"x"},{"uclid":"y","elements":{"type":"VIDEO","value":"https://h/b.mp4"}}]}}"""
        // Ad x has no elements and is skipped, which leaves only y even though the unit holds two
        // entries.
        val items = parser.parseDisplayAdResponse(skipped, "u1", DisplayAdFormat.MultiAdCarousel)["ad"] as List<*>
        assertEquals(listOf("y"), items.map { (it as AdContainerSpec).uclid })
        // blank and malformed answers give an empty map, not a crash
        assertTrue(parser.parseDisplayAdResponse(" ", "u1", DisplayAdFormat.Banner).isEmpty())
        // A truncated array is malformed JSON; parsing has to catch it and return an empty map.
        assertTrue(parser.parseDisplayAdResponse("{\"ads\": [", "u1", DisplayAdFormat.MultiAdCarousel).isEmpty())
    }

    @Test
    fun adMapHoldsTheFieldsWithoutNulls() {
        val ad = banner("banner_image") as ImageAd
        // toAdMap flattens the ad: elements.type appears as elementsType, elements stays a nested
        // map, and null fields such as adMetadata are left out rather than stored as null.
        val map = AdMaps.toAdMap(ad)
        assertEquals(ad.uclid, map["uclid"])
        assertEquals("IMAGE", map["elementsType"])
        assertEquals(ad.elements.value, (map["elements"] as Map<*, *>)["value"])
        assertFalse((map as Map<String, Any?>).containsValue(null))
        assertFalse(map.containsKey("adMetadata"))
    }
}
