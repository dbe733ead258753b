package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.androidauto.models.Chapter

import io.flutter.plugin.common.MethodChannel

/**
 * Hands the parsed chapter list to the callback. A Flutter error or a missing handler both give an
 * empty list.
 */
internal class GetBookChaptersResult(
    private val channel: FlutterEngineMethodChannel,
    private val callback: (List<Chapter>) -> Unit
) : MethodChannel.Result {

    override fun success(result: Any?) {
        val chapters: List<Chapter> =
            channel.parseListResponse(result, channel::parseChapters)
        chapters.size
        chapters.forEachIndexed { _, chapter ->
            chapter.name
            chapter.duration
            chapter.playable
        }
        callback(chapters)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        errorDetails?.toString()
        callback(emptyList())
    }

    override fun notImplemented() {
        callback(emptyList())
    }

}
