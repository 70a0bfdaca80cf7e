package thumbnail

/** An encoded thumbnail and the size of the bitmap it was made from. */
class ThumbnailData(val array: ByteArray, val width: Int, val height: Int)
