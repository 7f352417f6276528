/*
 * Models the parsed display ads as one base class and four subclasses. The base class holds the
 * tracking ids and placement fields. ImageAd, VideoAd and AdContainerSpec each carry one
 * AdCreative, and CarouselAd carries a CarouselCards list. Each subclass fixes the AdType it
 * passes up.
 */
package model

/**
 * One parsed display ad; cliUbid is the cli_ubid of the request.
 */
abstract class Ad(
    val clientId: Long,
    val au: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    val crt: String,
    val cliUbid: String,
    val elementsType: AdType
) {
    val adMetadata: Map<String, Any>? = null
}

/**
 * elementsType is set by the subclass, so the ad's type follows from which class is built, not
 * from the creative's own type string.
 */
class ImageAd(
    clientId: Long, au: String, rank: Int, clickTrackingUrl: String, impressionTrackingUrl: String,
    uclid: String, crt: String, val elements: AdCreative, cliUbid: String
) : Ad(clientId, au, rank, clickTrackingUrl, impressionTrackingUrl, uclid, crt, cliUbid, AdType.IMAGE)

/**
 * ImpressionPreDrawListener takes this class and passes its uclid and cliUbid to trackImpression.
 */
class VideoAd(
    clientId: Long, au: String, rank: Int, clickTrackingUrl: String, impressionTrackingUrl: String,
    uclid: String, crt: String, val elements: AdCreative, cliUbid: String
) : Ad(clientId, au, rank, clickTrackingUrl, impressionTrackingUrl, uclid, crt, cliUbid, AdType.VIDEO)

/** One item of a multi-ad carousel; its creative's type says whether it is an image or a video. */
class AdContainerSpec(
    clientId: Long, au: String, rank: Int, clickTrackingUrl: String, impressionTrackingUrl: String,
    uclid: String, crt: String, val elements: AdCreative, cliUbid: String
) : Ad(clientId, au, rank, clickTrackingUrl, impressionTrackingUrl, uclid, crt, cliUbid, AdType.MULTI_AD)

/**
 * The cards arrive wrapped in CarouselCards, which copies them into its own ArrayList.
 */
class CarouselAd(
    clientId: Long, au: String, rank: Int, clickTrackingUrl: String, impressionTrackingUrl: String,
    uclid: String, crt: String, val elements: CarouselCards, cliUbid: String
) : Ad(clientId, au, rank, clickTrackingUrl, impressionTrackingUrl, uclid, crt, cliUbid, AdType.CAROUSEL)
