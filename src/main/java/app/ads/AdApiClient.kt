/*
 * Requests display ads and product ads for this SDK and sends each request through one shared
 * HttpClient. Each public fetch first logs its inputs with dbg, then builds its parameters inside
 * RequestRunner.execute, which receives the caller's ErrorCallback and returns that block's
 * result. Display-ad methods get their query parameters from AdParamsBuilder and call the display
 * host. fetchPlaAds builds its query itself for the product host, and the page-specific PLA
 * methods all delegate to it with a fixed PageType. fetchTpaPageAds sends its parameters as a POST
 * body instead.
 */
package app.ads

import android.util.Log
import ad.json.HttpMethod
import ads.error.RequestRunner
import com.ai.osmos.ads.fetcher.AdFetcherSDKInterface
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.utils.error.ErrorCallback
import model.PageType
import http.AdParamsBuilder
import http.HttpClient
import http.QueryEncoder
import logging.DebugFlags
import org.json.JSONObject

/**
 * config supplies the client id and both hosts on every call, and client is the only other state.
 */
class AdApiClient(private val config: SdkConfig) : AdFetcherSDKInterface {
    /**
     * Every fetch method on this instance uses this single client.
     */
    private val client = HttpClient()

    override suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String?,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: List<TargetingParams>?,
        callback: ErrorCallback?
    ): Map<String, Any?>? {
        // These log calls run before RequestRunner.execute, so the inputs are logged even when
        // building or sending the request fails.
        dbg("cli_ubid = $cliUbid")
        dbg("page_type = $pageType")
        dbg("product_count = $productCount")
        dbg("ad_units = $adUnits")
        dbg("targeting_params = ${targetingParams?.toString()}")

        return RequestRunner.execute(callback) {
            // The targeting maps are merged in list order, so a later entry overwrites an earlier
            // one with the same key: with key "k" set to 1 and then to 2, the result holds 2. A
            // null list gives an empty map.
            val targetingMap = targetingParams?.fold(mutableMapOf<String, Any>()) { acc, t -> acc.putAll(t.toMap()); acc } ?: emptyMap()
            // This passes true, and fetchDisplayAdsWithPt passes false and leaves ad units out.
            // Apart from the URL, these are the only differences between the two requests.
            val params = AdParamsBuilder.build(config.clientId, true, cliUbid, pageType, productCount, adUnits, targetingMap)
            val baseUrl = "${config.displayAdsHost}/v2/bsda"
            // Each entry is encoded by QueryEncoder.encode and joined with "&", in the order the
            // built map iterates.
            val queryString = params.entries.joinToString("&", transform = QueryEncoder::encode)
            val url = "$baseUrl?$queryString"
            client.request(HttpMethod.GET, url, null)
        }
    }

    override suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        callback: ErrorCallback?
    ): Map<String, Any?>? {
        dbg("cli_ubid = $cliUbid")
        dbg("page_type = $pageType")
        dbg("product_count = $productCount")
        dbg("targeting_params = ${targetingParams?.toString()}")

        return RequestRunner.execute(callback) {
            val targetingMap = targetingParams?.fold(mutableMapOf<String, Any>()) { acc, t -> acc.putAll(t.toMap()); acc } ?: emptyMap()
            // Ad units are left at their default for page-type requests.
            val params = AdParamsBuilder.build(config.clientId, false, cliUbid, pageType, productCount, targeting = targetingMap)
            // Page-type requests use the /pt path under the same host.
            val baseUrl = "${config.displayAdsHost}/v2/bsda/pt"
            val queryString = params.entries.joinToString("&", transform = QueryEncoder::encode)
            val url = "$baseUrl?$queryString"
            client.request(HttpMethod.GET, url, null)
        }
    }

    override suspend fun fetchPlaAds(
        cliUbid: String,
        pageType: PageType,
        productCount: Int,
        pageName: String?,
        filters: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any?>? {
        dbg("cli_ubid = $cliUbid")
        dbg("page_name = $pageName")
        dbg("page_type = ${pageType.value}")
        dbg("product_count = $productCount")
        dbg("filters = ${filters?.toString()}")

        return RequestRunner.execute(callback) {
            val filtersMap = filters?.toMap() ?: emptyMap()
            // mutableMapOf keeps insertion order, so the query starts with these keys, then
            // page_name, then the filters. pcnt is sent as a string here, while fetchTpaPageAds
            // sends it as an Int.
            val plaParams = mutableMapOf<String, Any?>(
                "cli_ubid" to cliUbid,
                "page_type" to pageType.value,
                "pcnt" to productCount.toString(),
                "client_id" to config.clientId,
                "os_name" to "ANDROID",
                "os_version" to "2.0.1"
            )
            // A null or empty page name leaves page_name out of the query.
            if (!pageName.isNullOrEmpty()) plaParams["page_name"] = pageName
            filtersMap.forEach { (key, value) ->
                val paramKey = if (value is List<*>) "${key}[]" else key
                plaParams[paramKey] = value
            }
            val url = "${config.productAdsHost}/sda?${plaParams.entries.joinToString("&", transform = QueryEncoder::encode)}"
            client.request(HttpMethod.GET, url, null)
        }
    }

    override suspend fun fetchPlaHomePageAds(cliUbid: String, productCount: Int, pageName: String?, filters: ProductAdsFilter?, callback: ErrorCallback?): Map<String, Any?>? =
        fetchPlaAds(cliUbid, PageType.HOME, productCount, pageName, filters, callback)

    /**
     * A non-null filters argument wins, and the query is used only when filters is null. The
     * category, product and purchase methods below follow the same pattern.
     */
    override suspend fun fetchPlaSearchPageAds(cliUbid: String, productCount: Int, query: String, pageName: String?, filters: ProductAdsFilter?, callback: ErrorCallback?): Map<String, Any?>? =
        fetchPlaAds(cliUbid, PageType.SEARCH, productCount, pageName, filters ?: ProductAdsFilter.keywords(listOf(query)), callback)

    override suspend fun fetchPlaCategoryPageAds(cliUbid: String, productCount: Int, categories: List<String>, pageName: String?, filters: ProductAdsFilter?, callback: ErrorCallback?): Map<String, Any?>? =
        fetchPlaAds(cliUbid, PageType.CATEGORY, productCount, pageName, filters ?: ProductAdsFilter.categories(categories), callback)

    override suspend fun fetchPlaProductPageAds(cliUbid: String, productCount: Int, skuIds: List<String>, pageName: String?, filters: ProductAdsFilter?, callback: ErrorCallback?): Map<String, Any?>? =
        fetchPlaAds(cliUbid, PageType.PRODUCT, productCount, pageName, filters ?: ProductAdsFilter.skuIds(skuIds), callback)

    override suspend fun fetchPlaPurchasePageAds(cliUbid: String, productCount: Int, skuIds: List<String>, pageName: String?, filters: ProductAdsFilter?, callback: ErrorCallback?): Map<String, Any?>? =
        fetchPlaAds(cliUbid, PageType.PURCHASE, productCount, pageName, filters ?: ProductAdsFilter.skuIds(skuIds), callback)

    override suspend fun fetchTpaPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String?,
        filters: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any?>? {
        dbg("cli_ubid = $cliUbid")
        dbg("page_name = $pageName")
        dbg("product_count = $productCount")
        dbg("sku_ids = $skuIds")
        dbg("filters = ${filters?.toString()}")

        return RequestRunner.execute(callback) {
            val filterParams = filters?.toMap() ?: emptyMap()
            val tpaParams = mutableMapOf<String, Any?>(
                "cli_ubid" to cliUbid,
                "pcnt" to productCount,
                "page_type" to "TPA",
                "client_id" to config.clientId,
                "sku_ids" to skuIds
            )
            // Unlike fetchPlaAds, this includes an empty page name and drops only null.
            pageName?.let { tpaParams["page_name"] = it }
            // Filter entries overwrite base keys with the same name, and list values keep their
            // plain key with no "[]" suffix.
            tpaParams.putAll(filterParams)

            val url = "${config.productAdsHost}/sda/v1"
            // The parameter map goes as the POST body, so the URL carries no query string.
            client.request(HttpMethod.POST, url, tpaParams)
        }
    }

    /**
     * The message is written under the "ADS_SDK" tag only when DebugFlags.enabled is set, and
     * nothing happens otherwise.
     */
    private fun dbg(message: String) {
        if (DebugFlags.enabled) {
            Log.d("ADS_SDK", message)
        }
    }
}
