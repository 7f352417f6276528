/*
 * On detach, removes the impression pre-draw listener held in the shared reference from the image
 * view's tree observer, then unregisters itself.
 */
package ad.player.controls

import android.view.View
import android.widget.ImageView
import kotlin.jvm.internal.Ref

/**
 * Listener that cleans up PreDrawListener when view is detached
 */
internal class ImageAdAttachListener(
    private val preDrawListenerRef: Ref.ObjectRef<ImageAdPreDrawListener?>,
    private val imageView: ImageView
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // No op
    }

    override fun onViewDetachedFromWindow(v: View) {
        // The reference can be empty, and then only the self-removal below happens.
        preDrawListenerRef.element?.let { imageView.viewTreeObserver.removeOnPreDrawListener(it) }
        imageView.removeOnAttachStateChangeListener(this)
    }
}
