package thumbnail

import android.os.Build

/** The API levels at which the thumbnail paths become available. */
object PlatformSupport {
    fun supportsLosslessWebp() = Build.VERSION.SDK_INT >= 30

    fun supportsLoadThumbnail() = Build.VERSION.SDK_INT >= 29

    fun supportsImageDecoder() = Build.VERSION.SDK_INT >= 28

    fun supportsScaledFrame() = Build.VERSION.SDK_INT >= 27
}
