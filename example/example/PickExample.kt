// The start: plays the Flutter host under Robolectric. It sends the call given in -Dcall, prints the intent that the
// plug-in started, answers it as the system picker would with the files in -Danswer (served by the storage stand-in)
// or a cancel, and prints the reply, any toast and the access kept.
package example

import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Size
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * With no -Dcall given, a plain "pick" of documents is sent.
 */
@RunWith(RobolectricTestRunner::class)
class PickExample {
    @Test
    fun run() {
        // With -DnoActivity set, Robolectric refuses to start intents that no activity resolves,
        // so the plug-in's no_activity answer can be seen.
        if (System.getProperty("noActivity") != null) shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val host = Host()
        val args = HashMap<String, Any>()
        // -Dcall holds space-separated key=value pairs, and tokens without '=' are dropped. For
        // example "type=media limit=3 mimeTypes=image/png,video/mp4" gives type "media", limit 3
        // and a two-item list.
        System.getProperty("call").orEmpty().split(' ').filter { '=' in it }.forEach {
            // The split is only at the first '=', so a value such as a URI with a query keeps its
            // own '='.
            val (key, value) = it.split('=', limit = 2)
            args[key] = when {
                // These two keys are always lists, so "extensions=pdf" becomes ["pdf"].
                key == "mimeTypes" || key == "extensions" -> value.split(',')
                value == "true" || value == "false" -> value.toBoolean()
                else -> value.toIntOrNull() ?: value
            }
        }
        val answer = System.getProperty("answer").orEmpty()
        val frame = System.getProperty("frame")?.let { BitmapFactory.decodeFile(it) }
        // -Danswer lists file paths separated by commas; empty or "cancel" gives no URIs, and the
        // picker is then answered as cancelled.
        val uris = answer.split(',').filter { it.isNotEmpty() && it != "cancel" }.map {
            // With -Dframe set, width and height must appear in -Dcall as whole numbers, or the
            // casts throw.
            if (frame != null) host.storeVideo(File(it), frame, Size(args["width"] as Int, args["height"] as Int))
            else host.store(File(it), args["type"] == "directory")
        }
        // The method key is taken out so that it is not sent as an argument.
        val method = args.remove("method") as String? ?: "pick"
        // A thumbnail call needs at least one -Danswer path; its first stored URI is the one used.
        if (method == "thumbnail") args["uri"] = uris[0].toString()
        host.call(method, args)
        // Options errors and thumbnail calls start no picker, so there is nothing to answer here.
        host.picker?.let {
            println("intent: " + describe(it.intent))
            host.pick(uris)
        }
        host.await()
        // "none" means no answer came within await's five seconds.
        println("reply: " + (host.error?.let { "error $it" } ?: if (host.answered) "success " + describe(host.reply) else "none"))
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // pick already consumed the first intent, so anything found here is a relaunch, as the
        // "restart" limit type does.
        host.started()?.let { println("picker started again: " + describe(it.intent)) }
        println("access kept: " + host.app.contentResolver.persistedUriPermissions.map { it.uri })
    }

    /**
     * Extras are printed with sorted keys. A string naming an existing file gains its length, and
     * a thumbnail map is shown as its size, its first eight bytes in hex and its decoded size.
     */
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
