package ad.player.controls

import model.ImageAd

/**
 * Default no-op listener for ad loading completion
 */
internal val NoOpAdListener: (ImageAd, String) -> Unit = { _, _ -> }
