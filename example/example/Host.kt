// Plays the Flutter engine and the system picker under Robolectric for the example and the tests: attaches the
// plug-in as the engine would, sends it calls, answers the picker it starts and collects its reply.
package example

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Size
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import plugin.PluginBinding
import storage.StorageProvider
import java.io.File
import java.nio.file.Files
import kotlin.math.min

class Host : MethodChannel.Result {
    val app = RuntimeEnvironment.getApplication()!!
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val binding = ActivityPluginBinding(activity)
    private val channels = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The value answered, or for an error its code, message and details; null until answered. */
    @Volatile var reply: Any? = null
    @Volatile var error: List<Any?>? = null
    @Volatile var answered = false
    var picker: IntentForResult? = null

    init {
        StorageProvider.root = Files.createTempDirectory("storage").toFile()
        Robolectric.setupContentProvider(StorageProvider::class.java, StorageProvider.AUTHORITY)
        val plugin = PluginBinding()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, BinaryMessenger { name, h -> channels[name] = h }))
        plugin.onAttachedToActivity(binding)
    }

    /** Puts a copy of the file or folder into the storage and gives its document URI, or its tree URI. */
    fun store(source: File, tree: Boolean = false): Uri {
        val copy = File(StorageProvider.root, source.name)
        source.copyRecursively(copy, true)
        val id = StorageProvider.documentId(copy)
        return if (tree) DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, id)
        else DocumentsContract.buildDocumentUri(StorageProvider.AUTHORITY, id)
    }

    /** Video metadata and the frame as the device decodes it at the size asked: the video's own, shrunk by whole steps to fit. */
    fun storeVideo(source: File, frame: Bitmap, target: Size): Uri = store(source).also {
        val data = DataSource.toDataSource(app, it)
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "${frame.width}")
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "${frame.height}")
        val ratio = min(frame.width / target.width, frame.height / target.height).coerceAtLeast(1)
        val (width, height) = frame.width / ratio to frame.height / ratio
        ShadowMediaMetadataRetriever.addScaledFrame(data, -1, width, height, Bitmap.createScaledBitmap(frame, width, height, true))
    }

    /** Sends the call and keeps the picker that it started, if any. */
    fun call(method: String, args: Map<String, Any?>) {
        channels.getValue("app.picker").onMethodCall(MethodCall(method, args), this)
        shadowOf(Looper.getMainLooper()).idle()
        picker = started()
    }

    fun started(): IntentForResult? = shadowOf(activity).nextStartedActivityForResult

    /** Answers the picker as the system does: one URI as the data, several as clip data, none as a cancel. */
    fun pick(uris: List<Uri>) {
        val started = picker!!
        val data = if (uris.isEmpty()) null else Intent().apply {
            if (uris.size == 1) data = uris[0]
            else clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        binding.onActivityResult(started.requestCode, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /** Runs the main thread's tasks until the reply comes, for up to the time given. */
    fun await(millis: Long = 5_000): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (!answered && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return answered
    }

    override fun success(result: Any?) {
        reply = result
        answered = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = listOf(errorCode, errorMessage, errorDetails)
        answered = true
    }

    override fun notImplemented() {
        error = listOf("not implemented")
        answered = true
    }
}
