/*
 * Builds a square ImageButton of the given pixel size, shown as a black-tinted icon on a white
 * circle with a black outline. Its position comes from FrameLayout gravity and margins. dpToPx
 * converts dp values to pixels for callers that size it.
 */
package ads.util

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

/** Helper for building circular image buttons */
object ButtonFactory {
    fun createImageButton(
        context: Context,
        imageRes: Int,
        size: Int,
        gravity: Int,
        marginTop: Int = 0,
        marginRight: Int,
        marginBottom: Int = 0,
        onClick: (() -> Unit)?
    ): ImageButton {
    return ImageButton(context).apply {
            // These are FrameLayout params, so size, gravity and margins take effect inside a
            // FrameLayout parent; the left margin is always zero.
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                this.gravity = gravity
                setMargins(
                    0,
                    marginTop,
                    marginRight,
                    marginBottom
                )
            }
            setImageResource(imageRes)
        setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER

            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setStroke(3, Color.BLACK) // thickness + color
                setColor(Color.WHITE)     // solid fill
            }

            // A null onClick still installs a listener, which then does nothing.
            setOnClickListener { onClick?.invoke() }
        }
    }

    /**
     * Truncates toward zero: 10 dp at density 2.75 gives 27 px.
     */
    fun dpToPx(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density).toInt()
}
