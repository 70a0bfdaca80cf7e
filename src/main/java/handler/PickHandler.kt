package handler

import android.content.Intent
import io.flutter.plugin.common.MethodChannel

/** A call that the plug-in holds until the activity it started answers. */
interface PickHandler {
    val pickType: HandlerType

    /** The key under which the plug-in holds this handler; it doubles as the picker's request code. */
    val callId: Long
        get() = System.identityHashCode(this).toLong()

    /** Prefixes the error codes of this handler's own checks, such as "_count". */
    val errorPrefix: String
        get() = "pick"

    fun getResult(): MethodChannel.Result

    /** Takes the picker's result code and data; false when the result is not answered yet. */
    fun onActivityResult(resultCode: Int, intent: Intent?): Boolean

    fun launchPicker()
}
