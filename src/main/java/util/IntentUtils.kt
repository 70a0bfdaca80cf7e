package util

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

object IntentUtils {
    fun putMimeTypes(intent: Intent, mimeTypes: List<String>) {
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
    }

    /** The folder the picker opens in, as a document or tree URI. */
    fun putInitialUri(intent: Intent, uri: String) {
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uri))
    }

    /** Also lists a single type as EXTRA_MIME_TYPES, for pickers that read only the extra. */
    fun putMimeTypesFallback(intent: Intent, mimeTypes: List<String>) {
        if (mimeTypes.isNotEmpty() && !intent.hasExtra(Intent.EXTRA_MIME_TYPES)) {
            putMimeTypes(intent, mimeTypes)
        }
    }
}
