package ad.player.controls

import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

/** ViewHolder for video list items. */
class ListVideoHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
    /**
     * Set only in onBindViewHolder; reading it before the first bind throws.
     */
    lateinit var playerView: PlayerView  // Store reference to PlayerView
}
