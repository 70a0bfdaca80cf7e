package util

import android.media.MediaMetadataRetriever

object RetrieverUtils {
    /** Frees the retriever's native resources; a failure to free leaves the frame already read intact. */
    fun release(retriever: MediaMetadataRetriever) {
        runCatching { retriever.release() }
    }
}
