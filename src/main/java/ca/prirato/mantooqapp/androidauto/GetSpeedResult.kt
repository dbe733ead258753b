/*
 * Converts Flutter's reply for playback speed to a Double, using 1.0 whenever the call fails, is
 * unhandled or returns no usable value.
 */
package ca.prirato.mantooqapp.androidauto

import io.flutter.plugin.common.MethodChannel

internal class GetSpeedResult(
    private val channel: FlutterEngineMethodChannel,
    private val callback: (Double) -> Unit
) : MethodChannel.Result {

    override fun success(result: Any?) {
        val speed = channel.parseSingleValueResponse(result, 1.0) { value -> parseSpeed(value) }
        callback(speed)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        callback(1.0)
    }

    override fun notImplemented() {
        callback(1.0)
    }

    /**
     * Only a boxed Double is accepted, so an Int such as 2 falls back to 1.0 rather than being
     * converted.
     */
    private fun parseSpeed(value: Any?): Double {
        return value as? Double ?: 1.0
    }

}
