/*
 * Holds a computed width and height, an optional AdListener and a clamp flag.
 */
package ads.render

internal data class LayoutResult(
    val finalWidth:  Int,
    val finalHeight: Int,
    val coordinates: AdListener?,
    val isClamped:   Boolean,
)
