// The start: plays the Flutter host under Robolectric. It attaches the plug-in to an activity as the engine would,
// sends the call given in -Dcall, prints the intent that the plug-in started, answers it as the system picker would
// with the files in -Danswer (served by the storage stand-in) or a cancel, and prints the reply and any toast.
package example

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.provider.DocumentsContract
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import plugin.PluginBinding
import storage.StorageProvider
import java.io.File
import java.nio.file.Files
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class PickExample {
    private var reply: String? = null

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        StorageProvider.root = Files.createTempDirectory("storage").toFile()
        Robolectric.setupContentProvider(StorageProvider::class.java, StorageProvider.AUTHORITY)
        if (System.getProperty("noActivity") != null) shadowOf(app).checkActivities(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val channels = HashMap<String, MethodChannel.MethodCallHandler>()
        val plugin = PluginBinding()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, BinaryMessenger { name, h -> channels[name] = h }))
        val binding = ActivityPluginBinding(activity)
        plugin.onAttachedToActivity(binding)

        val args = HashMap<String, Any>()
        System.getProperty("call").orEmpty().split(' ').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            args[key] = when {
                key == "mimeTypes" || key == "extensions" -> value.split(',')
                value == "true" || value == "false" -> value.toBoolean()
                else -> value.toIntOrNull() ?: value
            }
        }
        val answer = System.getProperty("answer").orEmpty()
        val files = answer.split(',').filter { it.isNotEmpty() && it != "cancel" }.map {
            File(it).copyRecursively(File(StorageProvider.root, File(it).name), true)
            File(StorageProvider.root, File(it).name)
        }
        val method = args.remove("method") as String? ?: "pick"
        if (method == "thumbnail") {
            val uri = DocumentsContract.buildDocumentUri(StorageProvider.AUTHORITY, StorageProvider.documentId(files[0]))
            args["uri"] = uri.toString()
            System.getProperty("frame")?.let { setUpVideo(DataSource.toDataSource(app, uri), it, args) }
        }
        channels.getValue("app.picker").onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success " + describe(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode, $errorMessage, $errorDetails"
            }
            override fun notImplemented() { reply = "not implemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()

        shadowOf(activity).nextStartedActivityForResult?.let { started ->
            println("intent: " + describe(started.intent))
            val data = if (answer == "cancel") null else Intent().apply {
                val uris = files.map {
                    val id = StorageProvider.documentId(it)
                    if (args["type"] == "directory") DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, id)
                    else DocumentsContract.buildDocumentUri(StorageProvider.AUTHORITY, id)
                }
                if (uris.size == 1) data = uris[0]
                else clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            binding.onActivityResult(started.requestCode, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (reply == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("reply: " + (reply ?: "none"))
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        shadowOf(activity).nextStartedActivityForResult?.let { println("picker started again: " + describe(it.intent)) }
        println("persisted access: " + app.contentResolver.persistedUriPermissions.map { it.uri })
    }

    // The device decodes a frame at the size that the plug-in asks for: the video's own, shrunk by whole steps to fit.
    private fun setUpVideo(source: DataSource, framePath: String, args: Map<String, Any>) {
        val frame = BitmapFactory.decodeFile(framePath)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "${frame.width}")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "${frame.height}")
        val ratio = min(frame.width / (args["width"] as Int), frame.height / (args["height"] as Int)).coerceAtLeast(1)
        val (width, height) = frame.width / ratio to frame.height / ratio
        ShadowMediaMetadataRetriever.addScaledFrame(source, -1, width, height, Bitmap.createScaledBitmap(frame, width, height, true))
    }

    private fun describe(value: Any?): String = when (value) {
        is Intent -> "action=${value.action} type=${value.type} extras=" +
            value.extras?.keySet()?.sorted()?.joinToString(", ", "{", "}") { key ->
                @Suppress("DEPRECATION") val extra = value.extras!!.get(key)
                "$key=" + if (extra is Array<*>) extra.toList() else extra
            }
        is List<*> -> value.joinToString(", ", "[", "]") { describe(it) }
        is String -> if (File(value).isFile) "$value (${File(value).length()} bytes)" else value
        is Map<*, *> -> (value["array"] as? ByteArray)?.let { bytes ->
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            "${value["width"]}x${value["height"]}, ${bytes.size} bytes, first " +
                bytes.take(8).joinToString(" ") { "%02x".format(it) } + ", decodes to ${decoded.width}x${decoded.height}"
        } ?: value.toString()
        else -> value.toString()
    }
}
