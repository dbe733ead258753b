/*
 * Receives Flutter's reply for one book's details and gives the callback a Book, or null when the
 * call fails, has no handler or the reply can't be mapped.
 */
package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.androidauto.models.Book

import io.flutter.plugin.common.MethodChannel

internal class GetBookDetailsResult(
    private val channel: FlutterEngineMethodChannel,
    private val callback: (Book?) -> Unit,
    private val bookGuid: String
) : MethodChannel.Result {

    override fun success(result: Any?) {
        // mapToBook builds the book, and emptyBookOnError, given as the error handler, also yields
        // null.
        val book = channel.parseMethodChannelResponse(
            result,
            { value -> mapToBook(value, bookGuid) },
            { errorCode, errorMessage -> emptyBookOnError(errorCode, errorMessage) }
        )
        callback(book)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        callback(null)
    }

    override fun notImplemented() {
        callback(null)
    }

    private fun emptyBookOnError(errorCode: String, errorMessage: String): Book? {
        return null
    }
}

/**
 * Missing or wrongly typed fields fall back: title and author become empty strings and guid
 * becomes the requested bookGuid. The reply's imageLink goes into thumbnail, while Book.imageLink
 * stays null.
 */
internal fun mapToBook(value: Any?, bookGuid: String): Book? {
    return try {
        // A reply that is not a map gives null.
        val map = value as? Map<*, *> ?: return null
        Book(
            title = map["title"] as? String ?: "",
            author = map["author"] as? String ?: "",
            imageLink = null,
            guid = map["guid"] as? String ?: bookGuid,
            thumbnail = map["imageLink"] as? String ?: ""
        )
    } catch (e: Exception) {
        null
    }
}
