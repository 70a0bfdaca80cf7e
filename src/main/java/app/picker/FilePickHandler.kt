/*
 * Opens a system picker (document, directory tree or photo picker) for one method-channel call and
 * replies with what the user picked. launchPicker checks the parsed options and starts the picker
 * activity, using callId as the request code. onActivityResult collects the returned URIs and
 * applies the selection limit. It then converts the URIs on a background coroutine into a
 * directory map, media paths or file paths or maps. Every reply, whether success or error, goes
 * through plugin.reply keyed by callId.
 */
package app.picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plugin.PluginBinding
import handler.HandlerType
import handler.PickHandler
import util.DocumentUtils
import util.FileUtils
import util.IntentUtils
import util.MediaTypes

/**
 * Picks files, media or a directory through the system picker activities.
 */
class FilePickHandler(
    private val plugin: PluginBinding,
    call: MethodCall,
    private val result: MethodChannel.Result
) : PickHandler {

    override val pickType = HandlerType.PickActivity

    /**
     * Parsed once when the handler is built; every intent builder and the result handling read
     * from it.
     */
    private val options = PickActivityArgs.companion.fromCall(call)

    override fun getResult() = result

    /**
     * Returns false only when limitSelection gave null, which happens after a Cancel error reply
     * or a Restart relaunch.
     */
    override fun onActivityResult(resultCode: Int, intent: Intent?): Boolean {
        // A cancelled picker or a missing intent is answered as a null success, not as an error.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            plugin.reply.success(callId, null)
            return true
        }

        // The set drops a URI that appears in both data and clipData. It keeps insertion order, so
        // data comes first, then clip items by index.
        val uris = buildSet {
            intent.data?.let { add(it) }
            val clipData = intent.clipData
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i).uri?.let { add(it) }
                }
            }
        }.let { limitSelection(it) ?: return false }

        // Reached when LimitResult.Empty cleared the selection, which is also answered with null.
        if (uris.isEmpty()) {
            return plugin.reply.success(callId, null)
        }

        // The conversion runs off the main thread, so true is returned before the reply is sent.
        CoroutineScope(Dispatchers.IO).launch {
            val payload = when (options.type) {
                // A tree pick yields a single URI, so only the first one is used.
                PickerType.Directory -> resolveDirectory(uris.first())
                PickerType.Media -> collectMedia(uris)
                else -> collectFiles(uris)
            }
            plugin.reply.success(callId, payload)
        }
        return true
    }

    override fun launchPicker() {
        // An invalid option pair (code, reason) becomes an error reply and no picker is launched.
        options.validationError?.let { (code, reason) ->
            plugin.reply.error(callId, errorPrefix + code, reason, null)
            return
        }

        try {
            // Any exception from starting the activity becomes a no_activity error.
            plugin.activityBinding?.activity?.startActivityForResult(buildIntent(), callId.toInt())
        } catch (_: Exception) {
            // For example, PickerType.Media gives the message "pick media".
            val typeLabel = options.type.name.lowercase()
            plugin.reply.error(callId, "no_activity", "pick $typeLabel", null)
        }
    }

    private fun buildIntent(): Intent = when (options.type) {
        PickerType.Directory -> buildOpenTreeIntent()
        // Media uses the photo picker only when usePhotoPicker is set; otherwise it uses the
        // document picker.
        PickerType.Media -> if (options.usePhotoPicker) buildMediaIntent() else buildOpenDocumentIntent()
        else -> buildOpenDocumentIntent()
    }

    private fun limitSelection(uris: Set<Uri>): Set<Uri>? {
        // A limit of 1 or less turns the check off. With limit 3 and 5 picked URIs, Limited keeps the
        // first 3 in pick order.
        if (options.limit <= 1 || uris.size <= options.limit) return uris

        // Restart shows limitToast and opens the picker again under the same callId.
        when (options.limitResult) {
            LimitResult.Cancel -> {
                plugin.reply.error(callId, errorPrefix + "_count", options.limit.toString(), uris.size.toString())
                return null
            }
            LimitResult.Limited -> return uris.take(options.limit).toSet()
            LimitResult.Restart -> {
                Toast.makeText(plugin.context, options.limitToast, Toast.LENGTH_SHORT).show()
                launchPicker()
                return null
            }
            LimitResult.Empty -> return emptySet()
        }
    }

    private fun buildOpenDocumentIntent(): Intent {
        val mimeList = when (options.type) {
            // Media with no MIME types defaults to both images and videos.
            PickerType.Media -> options.mimeTypes.ifEmpty { listOf("image/*", "video/*") }
            else -> options.mimeTypes
        }

        return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            if (options.localOnly) {
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            }
            if (options.limit > 1) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            type = if (mimeList.size == 1) mimeList.single() else "*/*"
            if (mimeList.size > 1) {
                IntentUtils.putMimeTypes(this, mimeList)
            }
            // The fallback MIME helper is called only when no initial directory is given.
            val initDir = options.initDir
            if (initDir != null) {
                IntentUtils.putInitialUri(this, initDir)
            } else {
                IntentUtils.putMimeTypesFallback(this, mimeList)
            }
        }
    }

    /**
     * Without initDir, the tree picker starts at a fixed tree URI on the external storage
     * documents provider.
     */
    private fun buildOpenTreeIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        IntentUtils.putInitialUri(
            this,
            options.initDir ?: "content://com.android.externalstorage.documents/tree/primary%3A"
        )
    }

    private fun buildMediaIntent(): Intent {
        val types = options.mimeTypes

        // Order matters: a single MIME type is checked first, then images only, then videos only,
        // and anything else allows both.
        val visualMediaType = when {
            MediaTypes.isSingle(types) ->
                ActivityResultContracts.PickVisualMedia.SingleMimeType(types.first())
            MediaTypes.isImagesOnly(types) ->
                ActivityResultContracts.PickVisualMedia.ImageOnly
            MediaTypes.isVideosOnly(types) ->
                ActivityResultContracts.PickVisualMedia.VideoOnly
            else ->
                ActivityResultContracts.PickVisualMedia.ImageAndVideo
        }
        val request = PickVisualMediaRequest(visualMediaType)
        // A limit above 1 chooses the multi-select contract, capped at that limit.
        val contract = if (options.limit > 1) {
            ActivityResultContracts.PickMultipleVisualMedia(options.limit)
        } else {
            ActivityResultContracts.PickVisualMedia()
        }
        return contract.createIntent(plugin.context, request).apply {
            if (options.localOnly) {
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            }
            // The photo picker is unavailable and fell back to the document picker
            if (action == Intent.ACTION_OPEN_DOCUMENT) {
                // This return leaves buildMediaIntent itself, so the built intent is discarded and
                // replaced with a document intent.
                return buildOpenDocumentIntent()
            }
        }
    }

    private suspend fun resolveDirectory(uri: Uri): Map<*, *>? = withContext(Dispatchers.IO) {
        // The tree URI permission is granted before reading. A tree that is not a readable
        // directory gives null.
        plugin.permissions.grant(uri)
        DocumentFile.fromTreeUri(plugin.context, uri)
            ?.takeIf { it.isDirectory && it.canRead() }
            ?.let { DocumentUtils.toMap(it, plugin.context) }
    }

    private suspend fun collectFiles(uris: Set<Uri>): Collection<*> {
        // Each URI is granted only when grantPermissions is set.
        if (options.grantPermissions) {
            uris.forEach { plugin.permissions.grant(it) }
        }

        return when (options.type) {
            // Files gives paths and other types give maps. mapNotNull drops URIs that do not
            // resolve, so the result can be shorter than the selection.
            PickerType.Files -> uris.mapNotNull {
                FileUtils.getPath(it, plugin.context)
            }
            else -> uris.mapNotNull {
                FileUtils.getMap(it, plugin.context)
            }
        }
    }

    private suspend fun collectMedia(uris: Set<Uri>): List<String?> {
        // URIs with no document are dropped, but getPath can still return null entries, which the
        // list keeps.
        val documents = uris.mapNotNull { FileUtils.getDocument(it, plugin.context) }
        return documents.map { DocumentUtils.getPath(it, plugin.context, options.imageQuality) }
    }
}
