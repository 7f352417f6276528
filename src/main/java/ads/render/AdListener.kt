package ads.render

/**
 * A screen position in pixels: x from the left edge, y from the top edge.
 */
data class AdListener(
    val x: Int,
    val y: Int,
)
