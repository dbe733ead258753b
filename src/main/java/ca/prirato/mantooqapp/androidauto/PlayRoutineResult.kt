/*
 * Receives the reply to a play-routine request; success, error and a missing handler are all
 * ignored.
 */
package ca.prirato.mantooqapp.androidauto

import io.flutter.plugin.common.MethodChannel

internal class PlayRoutineResult(
    private val routineId: String
) : MethodChannel.Result {
    override fun success(result: Any?) {
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    }

    override fun notImplemented() {
    }
}
