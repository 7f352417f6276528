package http

/** Builds the display-ad query parameters, in the order they are sent. */
object AdParamsBuilder {
    /**
     * Keys: client_id, cli_ubid, page_type (when given), pcnt, "au[]" (the ad units, only with
     * withAdUnits), then the targeting keys as given.
     */
    fun build(
        clientId: String,
        withAdUnits: Boolean,
        cliUbid: String,
        pageType: String?,
        productCount: Int,
        adUnits: List<String> = emptyList(),
        targeting: Map<String, Any> = emptyMap()
    ): LinkedHashMap<String, Any> {
        // A LinkedHashMap keeps insertion order, and that is the order the query is sent in.
        // client_id and cli_ubid always come first.
        val params = linkedMapOf<String, Any>("client_id" to clientId, "cli_ubid" to cliUbid)
        pageType?.let { params["page_type"] = it }
        params["pcnt"] = productCount
        // au[] holds the whole list. QueryEncoder writes one au[] pair per unit, e.g.
        // au[]=a&au[]=b.
        if (withAdUnits) params["au[]"] = adUnits
        // Targeting goes in last. A targeting key equal to an earlier key overwrites that value
        // but keeps the earlier key's position.
        params.putAll(targeting)
        return params
    }
}
