package util

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

object FileUtils {
    /** The picked document, or null when it cannot be opened. */
    fun getDocument(uri: Uri, context: Context): DocumentFile? =
        DocumentFile.fromSingleUri(context, uri)?.takeIf { DocumentUtils.isReadable(it, context) }

    /** A readable copy of the picked file, its bytes unchanged. */
    fun getPath(uri: Uri, context: Context): String? =
        getDocument(uri, context)?.let { DocumentUtils.getPath(it, context, 100) }

    fun getMap(uri: Uri, context: Context): Map<String, Any?>? =
        getDocument(uri, context)?.let { DocumentUtils.toMap(it, context) }
}
