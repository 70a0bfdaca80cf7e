package util

import io.flutter.plugin.common.MethodCall

object CallArgs {
    /** A list argument, or null when the call has none. */
    @JvmStatic
    fun read(call: MethodCall, key: String): List<String>? = call.argument<List<String>>(key)
}
