package model

enum class AdType {
    /**
     * fromString matches these names ignoring case. Renaming a constant changes which strings map
     * to it.
     */
    IMAGE, VIDEO, REWARDED, CAROUSEL, MULTI_AD;

    companion object {
        /** Unknown names fall back to IMAGE, the parser's default type. */
        fun fromString(value: String): AdType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: IMAGE
    }
}
