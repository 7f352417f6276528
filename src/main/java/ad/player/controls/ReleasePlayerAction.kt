/*
 * Wraps PipLoader.release in a no-argument function object that only delegates.
 */
package ad.player.controls

/**
 * Calls [PipLoader.release].
 */
internal class ReleasePlayerAction(private val owner: PipLoader) : () -> Unit {
    override fun invoke() {
        owner.release()
    }
}
