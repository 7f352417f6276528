package ad.player.controls

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/** ViewHolder for image carousel items. */
class CarouselImageHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
