package ad.player.controls

/**
 * Toggles [PipLoader.isMuted], the fullscreen player's mute state.
 */
internal class ToggleMuteAction(private val owner: PipLoader) : () -> Unit {
    override fun invoke() {
        // Flipping isMuted only changes state; volume and icon are applied by the fullscreen and
        // inline actions.
        owner.isMuted = !owner.isMuted
    }
}
