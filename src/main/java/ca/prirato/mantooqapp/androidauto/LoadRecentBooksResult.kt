/*
 * Handles the reply to a recent-books request. On success it parses the books and sends them on
 * for image processing. On an error it returns an empty list. When no handler answers, it retries
 * later with a growing delay until the retry limit is reached.
 */
package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.androidauto.models.Book
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LoadRecentBooksResult(
    private val channel: FlutterEngineMethodChannel,
    private val callback: (List<Book>) -> Unit,
    private val retryCount: Int,
    private val maxRetries: Int,
    private val retryDelayMs: Long
) : MethodChannel.Result {
    override fun success(result: Any?) {
        val books = channel.parseListResponse(result) { params ->
            channel.parseBooks(params)
        }

        // Both success and error set the ready flag, so any answer from the Dart side counts as
        // ready; only notImplemented clears it.
        channel.isFlutterHandlersReady = true
        channel.processBookImages(books, callback)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        channel.isFlutterHandlersReady = true
        callback(emptyList())
    }

    override fun notImplemented() {
        channel.isFlutterHandlersReady = false
        if (retryCount < maxRetries) {
            // Retry with a delay that grows with each attempt
            channel.scope.launch(Dispatchers.Main) {
                // The delay grows linearly with the attempt. For example, with 500 ms, retryCount
                // 0 waits 500 ms and retryCount 2 waits 1500 ms.
                delay(retryDelayMs * (retryCount + 1))
                channel.loadRecentBooks(callback, retryCount + 1)
            }
        } else {
            callback(emptyList())
        }
    }
}
