package ad.player.controls

import androidx.recyclerview.widget.RecyclerView

/** Scroll listener that updates centered ad state on scroll. */
class AdScrollListener(
        private val adController: AdCarouselController,
        private val isSingleCard: Boolean
) : RecyclerView.OnScrollListener() {

    /**
     * Called for every scroll step, so the centered item is recomputed continuously during a
     * fling.
     */
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        this.adController.updateCenteredItem(this.isSingleCard)
    }
}
