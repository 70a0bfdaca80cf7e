/*
 * Connects the plug-in to the Flutter engine and the host activity, and routes calls and picker
 * results between them. Engine attach sets the context and takes calls on the "app.picker"
 * channel, and activity attach registers this object for activity results. A "pick" call builds a
 * FilePickHandler, holds it in handlers under its callId and starts its picker. The activity's
 * result comes back under that same id and goes to the held handler, and Reply later answers the
 * call on the main thread and drops the handler. A "thumbnail" call is read and encoded on the IO
 * dispatcher, and its answer is posted back to the main thread.
 */
package plugin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Size
import app.picker.FilePickHandler
import handler.PickHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import thumbnail.ThumbnailFormat
import thumbnail.Thumbnails
import util.FileUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * The class that the Flutter host calls: it opens the method channel, starts a handler for each
 * "pick" call, hands the activity's results to it and answers "thumbnail" calls.
 */
class PluginBinding : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
    PluginRegistry.ActivityResultListener {

    /**
     * Set only by onAttachedToEngine, so that attach must come before any call; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * Null before the activity attaches and after it detaches.
     */
    var activityBinding: ActivityPluginBinding? = null
    private var channel: MethodChannel? = null
    /**
     * A handler stays here from its "pick" call until Reply answers it. Nothing else in this class
     * removes entries, so a picker that is never answered keeps its handler.
     */
    private val handlers = ConcurrentHashMap<Long, PickHandler>()
    /**
     * Flutter results must be delivered on the platform thread, so every answer here is posted
     * through this handler.
     */
    private val mainThread = Handler(Looper.getMainLooper())
    /**
     * Reply and Permissions read this binding's handlers and context, so they are inner classes
     * held once per binding.
     */
    val reply = Reply()
    val permissions = Permissions()

    /**
     * The channel name must match the one the Dart side and Host use, "app.picker".
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "app.picker").also { it.setMethodCallHandler(this) }
    }

    /**
     * Calls stop arriving, but handlers that are already held keep their results.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Without this listener, onActivityResult below never hears from the picker.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    /**
     * The listener is removed from the binding it was added to before that binding is dropped.
     */
    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    /**
     * A configuration change re-runs the normal attach, so the new activity's results reach the
     * held handlers.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pick" -> FilePickHandler(this, call, result).let {
                // Reply answers only handlers it finds in this map. The handler is stored before
                // launchPicker so that an answer given during launch, such as an options error,
                // still reaches the caller.
                handlers[it.callId] = it
                it.launchPicker()
            }
            "thumbnail" -> thumbnail(call, result)
            else -> result.notImplemented()
        }
    }

    // The request code is the call id of the handler that started the picker.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        handlers[requestCode.toLong()]?.onActivityResult(resultCode, data) ?: false

    /**
     * Width, height and quality are required; a missing one throws from the !! below, before any
     * work is started.
     */
    private fun thumbnail(call: MethodCall, result: MethodChannel.Result) {
        val uri = Uri.parse(call.argument<String>("uri"))
        val size = Size(call.argument<Int>("width")!!, call.argument<Int>("height")!!)
        val quality = call.argument<Int>("quality")!!
        // Matched by name ignoring case, so "png" gives PNG, while a missing or unknown name such
        // as "gif" gives null, which Thumbnails encodes as JPEG.
        val format = ThumbnailFormat.entries.find { it.name.equals(call.argument<String>("format"), true) }
        // Reading the document and encoding it run on the IO dispatcher, not the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // An unreadable URI, or a document that Thumbnails gives no data for, leads to a null
            // success, not an error.
            val data = FileUtils.getDocument(uri, context)?.let {
                Thumbnails.loadThumbnail(it, size, quality, format, context)
            }
            val answer = data?.let { mapOf("array" to it.array, "width" to it.width, "height" to it.height) }
            mainThread.post { result.success(answer) }
        }
    }

    /** Answers a held handler's own Result once, on the main thread, and lets the handler go. */
    inner class Reply {
        /**
         * The handler is removed before the post, so a second answer for the same callId finds
         * nothing and returns false.
         */
        fun success(callId: Long, value: Any?): Boolean {
            val result = handlers.remove(callId)?.getResult() ?: return false
            mainThread.post { result.success(value) }
            return true
        }

        /**
         * Like success, but an unknown or already-answered callId is ignored silently.
         */
        fun error(callId: Long, code: String, message: String?, details: Any?) {
            val result = handlers.remove(callId)?.getResult() ?: return
            mainThread.post { result.error(code, message, details) }
        }
    }

    inner class Permissions {
        /** Keeps read access to a picked document or tree across restarts. */
        fun grant(uri: Uri) {
            // Throws SecurityException unless the picker's result granted a persistable
            // permission, as Host.pick does with its flags.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
