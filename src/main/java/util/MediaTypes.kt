package util

/** Sorts the requested media types; no types at all means images and videos. */
object MediaTypes {
    fun isSingle(mimeTypes: List<String>) = mimeTypes.size == 1

    fun isImagesOnly(mimeTypes: List<String>) = mimeTypes.isNotEmpty() && mimeTypes.all { it.startsWith("image/") }

    fun isVideosOnly(mimeTypes: List<String>) = mimeTypes.isNotEmpty() && mimeTypes.all { it.startsWith("video/") }

    /** True when every type is one that the photo picker shows: an image or a video. */
    @JvmStatic
    fun isImagesOrVideos(mimeTypes: List<String>) = mimeTypes.all { it.startsWith("image/") || it.startsWith("video/") }
}
