package thumbnail

/** The encodings a thumbnail can take; Thumbnails encodes any other as JPEG. */
enum class ThumbnailFormat {
    JPEG, PNG, WEBP
}
