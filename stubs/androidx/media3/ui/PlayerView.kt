// Stand-in for androidx.media3.ui.PlayerView (not served by Maven Central here): a FrameLayout that holds its player and draws no video.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null
    var useController: Boolean = true
}
