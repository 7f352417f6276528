/*
 * Holds an ad's creative along with the carousel cards and media assets inside it; these are plain
 * value holders with no behaviour.
 */
package model

/** The creative of an ad: value is the media URL. */
class AdCreative(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String,
    val destinationUrl: String?,
    val videoProgressSec: Int? = null,
    val closeButtonSec: Int? = null,
    val carouselCards: List<CarouselCard>? = null,
    val landingProductList: List<Any>? = null
)

class CarouselCards(carouselCards: List<CarouselCard>) {
    /**
     * Copies the given list, so later changes to the caller's list do not show here.
     */
    val carouselCards: ArrayList<CarouselCard> = ArrayList(carouselCards)
}

class CarouselCard(val media: AdAsset, val destinationUrl: String)

class AdAsset(val value: String, val height: Int, val width: Int, val type: String)
