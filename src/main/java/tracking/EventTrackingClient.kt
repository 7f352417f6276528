/*
 * Posts shopper and ad events directly to the event-tracking server, one request per call with no
 * retry. Each register method only chooses its path constant and supplies the event's fields. send
 * then builds the JSON body and runs the request inside RequestRunner.execute with the caller's
 * errorCallback. AdConfigHolder creates a new client for each click or video action it sends.
 */
package tracking

import ad.json.HttpMethod
import ads.error.RequestRunner
import com.ai.osmos.core.SdkConfig
import com.ai.osmos.models.events.TrackingParams
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.events.RegisterEventInterface
import com.ai.osmos.utils.error.ErrorCallback
import http.HttpClient

/**
 * Sends each event as one POST to config.eventTrackingHost plus the path of its kind. The body
 * holds the event's fields (null ones left out) with the trackingParams merged over them. A failed
 * send is reported through the errorCallback and gives null.
 */
class EventTrackingClient(private val config: SdkConfig) : RegisterEventInterface {
    /**
     * HttpClient has no fields, so each request opens and closes its own connection.
     */
    private val client = HttpClient()

    override suspend fun registerAdClickEvent(
        cliUbid: String,
        uclid: String,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? = send(AD_CLICK, mapOf("cli_ubid" to cliUbid, "uclid" to uclid), trackingParams, errorCallback)

    /**
     * price and merchantId may be null; send leaves such keys out of the body rather than sending
     * JSON null.
     */
    override suspend fun registerViewProductEvent(
        cliUbid: String,
        skuId: String,
        price: Float?,
        merchantId: String?,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? = send(
        VIEW_PRODUCT,
        mapOf("cli_ubid" to cliUbid, "sku_id" to skuId, "price" to price, "merchant_id" to merchantId),
        trackingParams, errorCallback
    )

    override suspend fun registerAdd2CartEvent(
        cliUbid: String,
        skuId: String,
        price: Float?,
        merchantId: String?,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? = send(
        ADD_TO_CART,
        mapOf("cli_ubid" to cliUbid, "sku_id" to skuId, "price" to price, "merchant_id" to merchantId),
        trackingParams, errorCallback
    )

    /**
     * products goes into the body as a list, which JSONObject writes as a JSON array.
     */
    override suspend fun registerPurchaseEvent(
        cliUbid: String,
        sales: Int,
        orderId: String,
        products: List<Any>,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? = send(
        PURCHASE,
        mapOf("cli_ubid" to cliUbid, "sales" to sales, "order_id" to orderId, "products" to products),
        trackingParams, errorCallback
    )

    /**
     * position is optional: without it, an impression posts only client_id, cli_ubid and uclid,
     * plus any tracking params.
     */
    override suspend fun registerAdImpressionEvent(
        cliUbid: String,
        uclid: String,
        position: Int?,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? = send(
        AD_IMPRESSION,
        mapOf("cli_ubid" to cliUbid, "uclid" to uclid, "position" to position),
        trackingParams, errorCallback
    )

    override suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        videoDurationSec: Float,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? = send(
        VIDEO_PROGRESS,
        mapOf("cli_ubid" to cliUbid, "uclid" to uclid, "video_view_sec" to videoViewSec, "video_duration_sec" to videoDurationSec),
        trackingParams, errorCallback
    )

    /**
     * The enum is sent as its actionType string, the same value AdController stores for the
     * worker.
     */
    override suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        actionType: VideoActionType,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? = send(
        VIDEO_ACTION,
        mapOf("cli_ubid" to cliUbid, "uclid" to uclid, "video_view_sec" to videoViewSec, "action_type" to actionType.actionType),
        trackingParams, errorCallback
    )

    /**
     * Suppresses the warning raised by the unchecked cast of RequestRunner.execute's result.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun send(
        path: String,
        fields: Map<String, Any?>,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? = RequestRunner.execute(errorCallback) {
        // Example: registerAdImpressionEvent("u1", "c9", null, null, cb) builds {client_id,
        // cli_ubid: u1, uclid: c9}, with position left out.
        val body = mutableMapOf<String, Any>("client_id" to config.clientId)
        // Skipping nulls is required because the body map only accepts non-null values.
        fields.forEach { (key, value) -> if (value != null) body[key] = value }
        // Tracking keys are merged last, so a tracking key with the same name as an event field,
        // or as client_id, replaces it.
        trackingParams?.let { body.putAll(it.toMap()) }
        client.request(HttpMethod.POST, "${config.eventTrackingHost}$path", body)
    } as Map<String, Any>?

    private companion object {
        // Each path starts with a slash because it is joined directly to config.eventTrackingHost.
        const val AD_CLICK = "/events/ad_click"
        const val VIEW_PRODUCT = "/events/view_product"
        const val ADD_TO_CART = "/events/add_to_cart"
        const val PURCHASE = "/events/purchase"
        const val AD_IMPRESSION = "/events/ad_impression"
        const val VIDEO_PROGRESS = "/events/video_progress"
        const val VIDEO_ACTION = "/events/video_action"
    }
}
