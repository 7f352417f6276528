// Stand-in for androidx.media3.common.MediaItem (not served by Maven Central here): the URI of one video.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val localConfiguration: LocalConfiguration?) {

    class LocalConfiguration(val uri: Uri)

    class Builder {
        private var uri: Uri? = null

        fun setUri(uri: String?): Builder {
            this.uri = uri?.let { Uri.parse(it) }
            return this
        }

        fun build(): MediaItem = MediaItem(uri?.let { LocalConfiguration(it) })
    }

    companion object {
        fun fromUri(uri: String): MediaItem = Builder().setUri(uri).build()
    }
}
