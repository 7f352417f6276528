package ad.player.controls

/**
 * Sizes computed by AdCarouselController.computeDisplaySize: the list's width and height in pixels,
 * the first card's size, the caps the adapters apply to each card, and whether the sizes are
 * already pixels.
 */
data class CarouselConfig(
    val width: Int,
    val layoutHeight: Int,
    val imageWidth: Int,
    val imageHeight: Int,
    val maxWidth: Int,
    val maxHeight: Int,
    val inPixels: Boolean
)
