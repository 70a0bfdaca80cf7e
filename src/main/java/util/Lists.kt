package util

object Lists {
    /** True when every type is one that the photo picker shows: an image or a video. */
    @JvmStatic
    fun isAnyType(mimeTypes: List<*>) = mimeTypes.all { it is String && (it.startsWith("image/") || it.startsWith("video/")) }
}
