package com.ai.osmos.models.ads

/** Targeting sent with a display-ad request, as its f.* query keys. */
interface TargetingParams {
    /**
     * Values are non-null Any, so a map cannot carry a null targeting value.
     */
    fun toMap(): Map<String, Any>
}
