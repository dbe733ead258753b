/*
 * Turns Flutter's reply to a chapters request into a chapter list and calls the callback once in
 * every outcome.
 */
package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.androidauto.models.Chapter

import io.flutter.plugin.common.MethodChannel

internal class GetBookChaptersResult(
    private val channel: FlutterEngineMethodChannel,
    private val callback: (List<Chapter>) -> Unit
) : MethodChannel.Result {

    /**
     * The channel's list parser applies parseChapters to the raw reply.
     */
    override fun success(result: Any?) {
        val chapters: List<Chapter> =
            channel.parseListResponse(result, channel::parseChapters)
        callback(chapters)
    }

    /**
     * Errors and a missing handler both yield an empty list instead of a failure.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        callback(emptyList())
    }

    override fun notImplemented() {
        callback(emptyList())
    }

}
