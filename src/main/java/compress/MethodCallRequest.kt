package compress

import io.flutter.plugin.common.MethodChannel

/** A method call from the Dart side and the result its reply goes to. */
class MethodCallRequest(@JvmField val call: Call, private val result: MethodChannel.Result) {

    /** The call's arguments, as the Dart side sent them. */
    class Call(@JvmField val arguments: Any?)

    fun reply(value: Any?) {
        result.success(value)
    }
}
