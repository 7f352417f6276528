/*
 * Immutable settings that the Builder fills with the client id, debug flag and https-prefixed host
 * URLs.
 */
package com.ai.osmos.core

data class SdkConfig(
  val clientId: String,
  val debug: Boolean,
  val displayAdsHost: String,
  val productAdsHost: String,
  val eventTrackingHost: String
) {
  override fun toString(): String =
    "Config(clientId=$clientId, debug=$debug, displayAdsHost=$displayAdsHost, productAdsHost=$productAdsHost, eventTrackingHost=$eventTrackingHost)"
}
