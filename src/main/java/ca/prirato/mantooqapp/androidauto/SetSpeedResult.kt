/*
 * Receives the reply to a set-speed request and ignores success, error and a missing handler
 * alike.
 */
package ca.prirato.mantooqapp.androidauto

import io.flutter.plugin.common.MethodChannel

internal class SetSpeedResult(
    private val speed: Double
) : MethodChannel.Result {
    override fun success(result: Any?) {
    }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    }
    override fun notImplemented() {
    }
}
