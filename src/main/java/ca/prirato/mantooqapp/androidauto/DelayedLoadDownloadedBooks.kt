/*
 * Waits a linearly growing delay, then asks the channel to load downloaded books again with the
 * retry count raised by one.
 */
package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.androidauto.models.Book

import kotlinx.coroutines.delay

internal suspend fun delayedLoadDownloadedBooks(
    retryDelayMs: Long,
    retryCount: Int,
    maxRetries: Int,
    channel: FlutterEngineMethodChannel,
    callback: (List<Book>) -> Unit
) {
    // With retryDelayMs 500 and retryCount 2 the pause is 1500 ms.
    delay(retryDelayMs * (retryCount + 1))
    channel.loadDownloadedBooks(callback, retryCount + 1)
}
