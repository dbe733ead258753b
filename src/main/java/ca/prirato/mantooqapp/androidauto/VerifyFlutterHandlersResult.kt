/*
 * Turns the reply to a handler check into the channel's ready flag and a callback. Success or
 * error mark the handlers ready and call onReady. notImplemented clears the flag and calls
 * onNotReady.
 */
package ca.prirato.mantooqapp.androidauto

import io.flutter.plugin.common.MethodChannel

internal class VerifyFlutterHandlersResult(
    private val channel: FlutterEngineMethodChannel,
    private val onReady: () -> Unit,
    private val onNotReady: () -> Unit
) : MethodChannel.Result {
    override fun success(result: Any?) {
        channel.isFlutterHandlersReady = true
        onReady()
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        channel.isFlutterHandlersReady = true // Still try to proceed
        onReady()
    }

    override fun notImplemented() {
        channel.isFlutterHandlersReady = false
        onNotReady()
    }
}
