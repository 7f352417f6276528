/*
 * Fetches display ads for one ad unit and turns the returned JSON into Ad models, shaped by the
 * requested format. Each fetch method runs inside RequestRunner.execute with the caller's error
 * callback. It asks AdApiClient for ads, unwraps the result down to the JSON string at
 * response.data, and hands that string to parseDisplayAdResponse. The parser walks every ad unit
 * under "ads" and picks an item parser for each ad. It then reduces the results to a single ad for
 * banner and carousel, or to a list for the multi-ad carousel.
 */
package ad.display

import app.ads.AdApiClient
import ad.json.AdJsonParser
import model.Ad
import model.AdType
import ads.error.ApiException
import ads.error.RequestRunner
import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.utils.error.ErrorCallback
import org.json.JSONObject

internal class DisplayAdRenderer(config: SdkConfig) : AdRendererInterface {
    /**
     * One client built from the SDK config is shared by all three fetch methods.
     */
    private val adClient = AdApiClient(config)

    override suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        return RequestRunner.execute(errorCallback) {
            // The banner path takes a non-null unit id, so it always requests one unit with an ad
            // count of 1.
            val adUnitList = arrayListOf(adUnit)
            // The soft cast means a result that is not a map makes the block yield null instead of
            // throwing.
            val response = adClient.fetchDisplayAdsWithAu(cliUbid, pageType, 1, adUnitList, targetingParams, errorCallback) as? Map<String, Any>
            response?.let {
                // The payload is nested as response, then data, and data is a JSON string rather
                // than an object, so it is parsed separately; a missing or blank string makes the
                // block yield null.
                val responseData = it["response"] as? Map<String, Any>
                val adData = responseData?.get("data") as? String
                if (!adData.isNullOrBlank()) {
                    parseDisplayAdResponse(adData, cliUbid, DisplayAdFormat.Banner)
                } else null
            }
        }
    }

    override suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String?,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        return RequestRunner.execute(errorCallback) {
            // listOfNotNull turns a null ad unit into an empty list, so the request is still sent
            // with no unit ids.
            val adUnitList = listOfNotNull(adUnit)
            val response = adClient.fetchDisplayAdsWithAu(cliUbid, pageType, 1, adUnitList, targetingParams, errorCallback) as? Map<String, Any>
            response?.let {
                val responseData = it["response"] as? Map<String, Any>
                val adData = responseData?.get("data") as? String
                if (!adData.isNullOrBlank()) {
                    parseDisplayAdResponse(adData, cliUbid, DisplayAdFormat.Carousel)
                } else null
            }
        }
    }

    override suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String?,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        return RequestRunner.execute(errorCallback) {
            val adUnitList = listOfNotNull(adUnit)
            // Unlike the single-ad calls, the caller's productCount is passed through.
            val response = adClient.fetchDisplayAdsWithAu(cliUbid, pageType, productCount, adUnitList, targetingParams, errorCallback) as? Map<String, Any>
            response?.let {
                val responseData = it["response"] as? Map<String, Any>
                val adData = responseData?.get("data") as? String
                if (!adData.isNullOrBlank()) {
                    // With several ads in one unit, every item is parsed as MULTI_AD, and this
                    // format returns all of them.
                    parseDisplayAdResponse(adData, cliUbid, DisplayAdFormat.MultiAdCarousel)
                } else null
            }
        }
    }

    override fun parseDisplayAdResponse(
        adData: String,
        cliUbid: String?,
        adFormat: DisplayAdFormat
    ): Map<String, Any> {
        // A null cliUbid becomes an empty string, so the item parsers always receive a non-null
        // id.
        val cliUbid = cliUbid.orEmpty()
        try {
            // A blank payload returns an empty map without touching the JSON parser.
            if (adData.isBlank()) return emptyMap()

            val results = mutableMapOf<String, List<Ad>>()

            // Any JSON error, such as a unit value that is not an array, stops the loop; units
            // stored before the error stay in results and still feed the return below.
            try {
                val jsonObject = JSONObject(adData)
                val adsObj = jsonObject.optJSONObject("ads")
                if (adsObj != null) {
                    // Each key under ads is an ad unit id whose value must be an array of items;
                    // items with no elements object are skipped.
                    for (adUnitId in adsObj.keys()) {
                        val adUnitObj = adsObj.getJSONArray(adUnitId)
                        val validAds = mutableListOf<Ad>()

                        for (i in 0 until adUnitObj.length()) {
                            val adItem = adUnitObj.getJSONObject(i)
                            val elementsObj = adItem.optJSONObject("elements")

                            if (elementsObj != null) {
                                // Type precedence: elements.type (default IMAGE), then
                                // carousel_cards forces CAROUSEL, then a unit length above one
                                // forces MULTI_AD, so the last check wins. Example: a unit with
                                // two items that both carry carousel_cards is parsed as MULTI_AD.
                                val adTypeString = elementsObj.optString("type", "IMAGE")
                                var adType = AdType.fromString(adTypeString)

                                if (elementsObj.has("carousel_cards")) {
                                    adType = AdType.fromString("CAROUSEL")
                                }
                                // Any unit with two or more ads becomes MULTI_AD, parsed into the
                                // AdContainerSpec items of the multi-ad carousel.
                                if (adUnitObj.length() > 1) {
                                    adType = AdType.fromString("MULTI_AD")
                                }

                                // Video and rewarded items share the video parser.
                                val parsedAd: Ad? = when (adType) {
                                    AdType.IMAGE -> AdJsonParser().parseImageAd(adItem, cliUbid)
                                    AdType.VIDEO -> AdJsonParser().parseVideoAd(adItem, cliUbid)
                                    AdType.REWARDED -> AdJsonParser().parseVideoAd(adItem, cliUbid)
                                    AdType.CAROUSEL -> AdJsonParser.parseCarouselAd(adItem, cliUbid)
                                    AdType.MULTI_AD -> AdJsonParser().parseMultiAd(adItem, cliUbid)
                                }

                                // A null result from any parser drops that item silently.
                                if (parsedAd != null) {
                                    validAds.add(parsedAd)
                                }
                            }
                        }

                        // A unit is stored even when none of its items parsed, leaving an empty
                        // list.
                        results[adUnitId] = validAds
                    }
                }
            } catch (e: Exception) {
                // Parsing errors are ignored; ad units parsed so far are kept
            }

            // Return based on format
            return when (adFormat) {
                // Only the first ad of the first stored unit is used, so an empty first unit gives
                // an empty map even when later units hold ads; for example, {u1:[], u2:[x]}
                // returns an empty map.
                DisplayAdFormat.Banner,
                DisplayAdFormat.Carousel -> {
                    val firstAd = results.values.firstOrNull()?.firstOrNull()
                    firstAd?.let { mapOf("ad" to it) } ?: emptyMap()
                }
                DisplayAdFormat.MultiAdCarousel -> {
                    // All units are flattened in insertion order into one list under the same "ad"
                    // key; for example, u1 with two ads and u2 with one give a three-element list.
                    val allAds = results.values.flatten()
                    allAds.takeIf { it.isNotEmpty() }?.let { mapOf("ad" to it) } ?: emptyMap()
                }
            }
        } catch (e: Exception) {
            // Failures outside the inner catch are rethrown as ApiException with code
            // ERROR_PARSING_AD_DATA, keeping the cause.
            throw ApiException("ERROR_PARSING_AD_DATA", "Error parsing ad data", e)
        }
    }
}
