package ad.player.controls

/**
 * Toggles [PipLoader.autoPlay], which also serves as the mute state.
 */
internal class ToggleMuteAction(private val owner: PipLoader) : () -> Unit {
    override fun invoke() {
        // Flipping autoPlay only changes state; volume and icon are applied by the fullscreen and
        // inline actions.
        owner.autoPlay = !owner.autoPlay
    }
}
