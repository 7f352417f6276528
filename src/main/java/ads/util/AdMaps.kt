/*
 * Turns an Ad and its creative into nested string-keyed maps. toAdMap reads the id fields from
 * whichever of the four ad subtypes the Ad is and adds the common fields. It then attaches the
 * creative, through toElementMap or as a list of card maps for carousels, and drops null entries.
 * Both maps are insertion-ordered, so keys come out in the order they are added.
 */
package ads.util

import model.Ad
import model.AdCreative
import model.AdContainerSpec
import model.CarouselAd
import model.ImageAd
import model.VideoAd

/** Map conversions for Ad objects */
object AdMaps {
    /**
     * Null values are kept here; only the top level of toAdMap is compacted, so nested maps can
     * still hold null entries.
     */
    fun toElementMap(element: AdCreative): Map<String, Any?> = mapOf(
        "value" to element.value,
        "height" to element.height,
        "width" to element.width,
        "type" to element.type,
        "destination_url" to element.destinationUrl,
        "landing_product_list" to element.landingProductList,
        "video_progress_sec" to element.videoProgressSec,
        "close_button_sec" to element.closeButtonSec
    )

    fun toAdMap(ad: Ad): LinkedHashMap<String, Any> {
        // Each field comes from the first subtype cast that succeeds with a non-null value; for
        // any other Ad subtype all four stay null and are removed at the end.
        val clientId = (ad as? ImageAd)?.clientId ?: (ad as? VideoAd)?.clientId ?: (ad as? CarouselAd)?.clientId ?: (ad as? AdContainerSpec)?.clientId
        val au = (ad as? ImageAd)?.au ?: (ad as? VideoAd)?.au ?: (ad as? CarouselAd)?.au ?: (ad as? AdContainerSpec)?.au
        val rank = (ad as? ImageAd)?.rank ?: (ad as? VideoAd)?.rank ?: (ad as? CarouselAd)?.rank ?: (ad as? AdContainerSpec)?.rank
        val uclid = (ad as? ImageAd)?.uclid ?: (ad as? VideoAd)?.uclid ?: (ad as? CarouselAd)?.uclid ?: (ad as? AdContainerSpec)?.uclid

        val base = mutableMapOf<String, Any?>(
            "client_id" to clientId,
            "au" to au,
            "rank" to rank,
            "uclid" to uclid,
            "crt" to ad.crt,
            "cli_ubid" to ad.cliUbid,
            "adMetadata" to ad.adMetadata,
            "elementsType" to ad.elementsType.name
        )
        // The else branch leaves other Ad types with neither an elements nor a carousel_cards key.
        when (ad) {
            is ImageAd -> base["elements"] = toElementMap(ad.elements)
            is VideoAd -> base["elements"] = toElementMap(ad.elements)
            is AdContainerSpec -> base["elements"] = toElementMap(ad.elements)
            is CarouselAd -> {
                // Each card keeps only its media value, size and type plus its destination URL;
                // other card fields are not copied.
                val cards = ad.elements.carouselCards.map { card ->
                    mapOf(
                        "media" to mapOf(
                            "value" to card.media.value,
                            "height" to card.media.height,
                            "width" to card.media.width,
                            "type" to card.media.type
                        ),
                        "destination_url" to card.destinationUrl
                    )
                }
                // Carousels use the carousel_cards key instead of elements.
                base["carousel_cards"] = cards
            }
            else -> {}
        }
        // remove nulls
        val compacted = LinkedHashMap<String, Any>()
        // Example: a null rank removes the rank key entirely instead of storing null under it.
        base.forEach { (k, v) -> if (v != null) compacted[k] = v }
        return compacted
    }
}
