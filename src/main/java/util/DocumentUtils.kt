package util

import android.content.Context
import android.graphics.BitmapFactory
import androidx.documentfile.provider.DocumentFile
import thumbnail.ThumbnailFormat
import thumbnail.Thumbnails
import java.io.File

object DocumentUtils {
    /** What the host is answered for a picked document or directory. */
    fun toMap(document: DocumentFile, context: Context): Map<String, Any?> = mapOf(
        "uri" to document.uri.toString(),
        "name" to document.name,
        "type" to document.type,
        "size" to document.length()
    )

    /**
     * Copies the document into the cache and gives the copy's path, or null when it cannot be read.
     * Below quality 100 an image is re-encoded as JPEG at that quality; otherwise the bytes are kept.
     */
    fun getPath(document: DocumentFile, context: Context, imageQuality: Int): String? = runCatching {
        val resolver = context.contentResolver
        val file = File(context.cacheDir, document.name ?: document.uri.lastPathSegment!!)
        val bitmap = if (imageQuality < 100 && isImage(document, context)) {
            resolver.openInputStream(document.uri)!!.use { BitmapFactory.decodeStream(it) }
        } else null
        file.outputStream().use { out ->
            if (bitmap != null) {
                Thumbnails.compressBitmap(bitmap, imageQuality, ThumbnailFormat.JPEG).writeTo(out)
            } else {
                resolver.openInputStream(document.uri)!!.use { it.copyTo(out) }
            }
        }
        file.absolutePath
    }.getOrNull()

    fun isReadable(document: DocumentFile, context: Context): Boolean =
        runCatching { context.contentResolver.openInputStream(document.uri)!!.close() }.isSuccess

    fun isImage(document: DocumentFile, context: Context) = typeOf(document, context).startsWith("image/")

    fun isVideo(document: DocumentFile, context: Context) = typeOf(document, context).startsWith("video/")

    fun isPdf(document: DocumentFile) = document.type == "application/pdf"

    private fun typeOf(document: DocumentFile, context: Context) =
        context.contentResolver.getType(document.uri).orEmpty()
}
