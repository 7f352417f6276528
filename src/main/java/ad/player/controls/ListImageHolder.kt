package ad.player.controls

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/** ViewHolder for image list items. */
class ListImageHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
