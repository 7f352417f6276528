/*
 * Turns an ad JSON object into typed ad models: a carousel ad with a list of cards, an image ad, a
 * multi ad container or a video ad. Each parser needs an "elements" object and returns null
 * without it. It then builds the creative from "elements" and copies the same top-level fields
 * (client_id, au, rank, tracking URLs, uclid, crt) from the ad object, adding the caller's
 * cliUbid. parseCarouselAd lives in the companion object and is called on the class. The other
 * three are instance methods that use the companion's private field helpers.
 */
package ad.json

import model.AdAsset
import model.AdContainerSpec
import model.AdCreative
import model.CarouselAd
import model.CarouselCard
import model.CarouselCards
import model.ImageAd
import model.VideoAd
import org.json.JSONObject

class AdJsonParser {
	companion object {

		/**
		 * Returns "" when the key is absent, so creative strings built through it are never null.
		 */
		private fun optStringField(json: JSONObject, field: String): String
			= if(json.has(field)) json.optString(field, "") else "";
		/**
		 * Returns 0 when the key is absent; e.g. an "elements" object holding only "value" gives
		 * height 0 and width 0.
		 */
		private fun optIntField(json: JSONObject, field: String): Int
				= if(json.has(field)) json.optInt(field, 0) else 0;

		fun parseCarouselAd(adJSON: JSONObject, cliUbid: String): CarouselAd? {
			// Get the "elements" object from adJSON
			val elements = adJSON.optJSONObject("elements") ?: return null

			// A missing or non-array "carousel_cards" rejects the whole ad with null. An empty
			// array still yields a CarouselAd with no cards.
			val carouselCardsJSON = elements.optJSONArray("carousel_cards") ?: return null
			val carouselCards = mutableListOf<CarouselCard>()

			for (i in 0 until carouselCardsJSON.length()) {
				// Entries that are not JSON objects are skipped, so a card's position in the
				// result can differ from its index in the array.
				val cardJSON = carouselCardsJSON.optJSONObject(i) ?: continue

				val mediaJSON = cardJSON.optJSONObject("media")

				// Cards without a "media" object are dropped; e.g. three entries where the second
				// lacks media give a two-card list.
				if (mediaJSON != null) {
					val carouselCard = CarouselCard(
						media = AdAsset(
							value = mediaJSON.optString("value"),
							height = mediaJSON.optInt("height"),
							width = mediaJSON.optInt("width"),
							type = mediaJSON.optString("type"),
						),
						destinationUrl = cardJSON.optString("destination_url"),
					)
					carouselCards.add(carouselCard)
				}
			}

			// Built even when carouselCards is empty; missing top-level keys fall back to org.json
			// defaults, "" for strings and 0 for numbers.
			return CarouselAd(
				clientId = adJSON.optLong("client_id"),
				au = adJSON.optString("au"),
				rank = adJSON.optInt("rank"),
				clickTrackingUrl = adJSON.optString("click_tracking_url"),
				impressionTrackingUrl = adJSON.optString("impression_tracking_url"),
				uclid = adJSON.optString("uclid"),
				crt = adJSON.optString("crt"),
				elements = CarouselCards(carouselCards = carouselCards),
				cliUbid = cliUbid
			)
		}
	}

	/**
	 * The image creative gets an empty card list and no video progress value. destinationUrl is
	 * null rather than "" when the key is absent, and close_button_sec is null when absent. A
	 * close_button_sec that is present but not numeric makes getInt throw JSONException to the
	 * caller.
	 */
	fun parseImageAd(adJSON: JSONObject, cliUbid: String): ImageAd? {
		// Get the "elements" object from adJSON
		val elements = adJSON.optJSONObject("elements") ?: return null

		// Parse the image creative directly
		val image = AdCreative(
			value = optStringField(elements, "value"),
			height = optIntField(elements, "height"),
			width = optIntField(elements, "width"),
			type = optStringField(elements, "type"),
			destinationUrl = elements.optString("destination_url", null),
			carouselCards = mutableListOf(),
			closeButtonSec = if(elements.has("close_button_sec")) elements.getInt("close_button_sec") else null,
		)

		// Return the ImageAd
		return ImageAd(
			clientId = adJSON.optLong("client_id"),
			au = adJSON.optString("au"),
			rank = adJSON.optInt("rank"),
			clickTrackingUrl = adJSON.optString("click_tracking_url"),
			impressionTrackingUrl = adJSON.optString("impression_tracking_url"),
			uclid = adJSON.optString("uclid"),
			crt = adJSON.optString("crt"),
			elements = image,
			cliUbid = cliUbid
		)
	}

	fun parseMultiAd(adJSON: JSONObject, cliUbid: String): AdContainerSpec? {
		// Get the "elements" object from adJSON
		val elements = adJSON.optJSONObject("elements") ?: return null

		// Differs from the image creative in reading video_progress_sec and in leaving
		// carouselCards to the constructor. Both second counters are null when their key is absent
		// and are read with getInt, which throws when the value is present but not a number.
		val creative = AdCreative(
			value = optStringField(elements, "value"),
			height = optIntField(elements, "height"),
			width = optIntField(elements, "width"),
			type = optStringField(elements, "type"),
			destinationUrl = elements.optString("destination_url", null),
			videoProgressSec = if(elements.has("video_progress_sec")) elements.getInt("video_progress_sec") else null,
			closeButtonSec = if(elements.has("close_button_sec")) elements.getInt("close_button_sec") else null,
		)

		return AdContainerSpec(
			clientId = adJSON.optLong("client_id"),
			au = adJSON.optString("au"),
			rank = adJSON.optInt("rank"),
			clickTrackingUrl = adJSON.optString("click_tracking_url"),
			impressionTrackingUrl = adJSON.optString("impression_tracking_url"),
			uclid = adJSON.optString("uclid"),
			crt = adJSON.optString("crt"),
			elements = creative,
			cliUbid = cliUbid
		)
	}

	/**
	 * Reads the same creative fields as parseMultiAd, including video_progress_sec, but
	 * wraps them in a VideoAd.
	 */
	fun parseVideoAd(adJSON: JSONObject, cliUbid: String): VideoAd? {
		// As in the other parsers, a missing "elements" object means no ad at all rather than an
		// ad with empty fields.
		val elements = adJSON.optJSONObject("elements") ?: return null
		val creative = AdCreative(
			value = optStringField(elements, "value"),
			height = optIntField(elements, "height"),
			width = optIntField(elements, "width"),
			type = optStringField(elements, "type"),
			destinationUrl = elements.optString("destination_url", null),
			videoProgressSec =
				if(elements.has("video_progress_sec")) elements.getInt("video_progress_sec") else null,
			closeButtonSec =
				if(elements.has("close_button_sec")) elements.getInt("close_button_sec") else null
		)
		// Top-level fields are read exactly as in parseMultiAd; only the wrapper type differs.
		return VideoAd(
			clientId = adJSON.optLong("client_id"),
			au = adJSON.optString("au"),
			rank = adJSON.optInt("rank"),
			clickTrackingUrl = adJSON.optString("click_tracking_url"),
			impressionTrackingUrl = adJSON.optString("impression_tracking_url"),
			uclid = adJSON.optString("uclid"),
			crt = adJSON.optString("crt"),
			elements = creative,
			cliUbid = cliUbid
		)
	}
}
