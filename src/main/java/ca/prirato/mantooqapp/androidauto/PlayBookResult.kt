/*
 * Reports the outcome of a play-book request. A parsed success is logged with the book's GUID.
 * Parse errors, channel errors and a missing handler all go to the optional onError callback.
 */
package ca.prirato.mantooqapp.androidauto

import android.util.Log
import io.flutter.plugin.common.MethodChannel

private fun PlayBookResult.forwardErrorCallback(errorCode: String, errorMessage: String?) {
    // A null message is replaced, so onError always receives a non-null string.
    onError?.invoke(errorCode, errorMessage ?: "Unknown error")
}

internal fun forwardSuccessLog(result: Any?, bookGuid: String): Any =
    Log.d("AndroidAuto", "✔︎ Successfully initiated book playback for GUID: $bookGuid")

internal class PlayBookResult(
    private val channel: FlutterEngineMethodChannel,
    private val bookGuid: String,
    val onError: ((String, String) -> Unit)?
) : MethodChannel.Result {
    override fun success(result: Any?) {
        // The parser chooses between the success lambda and the error lambda, so a reply that
        // reports a failure still reaches onError.
        channel.parseMethodChannelResponse(result, { data -> forwardSuccessLog(data, bookGuid) }, { errorCode: String, errorMessage: String -> onError?.invoke(errorCode, errorMessage) })
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        forwardErrorCallback(errorCode, errorMessage)
    }

    override fun notImplemented() {
        forwardErrorCallback("NOT_IMPLEMENTED", "Play book method not implemented")
    }
}
