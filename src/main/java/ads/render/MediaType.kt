package ads.render

/** The media kinds whose URL extensions BaseAdView validates. */
internal enum class MediaType { IMAGE, VIDEO }
