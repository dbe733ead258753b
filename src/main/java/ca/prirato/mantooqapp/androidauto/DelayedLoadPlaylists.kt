/*
 * Waits retryDelayMs times (retryCount + 1), then reloads playlists through the channel with the
 * next retry count.
 */
package ca.prirato.mantooqapp.androidauto

import kotlinx.coroutines.delay

internal suspend fun delayedLoadPlaylists(
    retryDelayMs: Long,
    retryCount: Int,
    maxRetries: Int,
    channel: FlutterEngineMethodChannel,
    callback: (List<*>) -> Unit
) {
    delay(retryDelayMs * (retryCount + 1))
    channel.loadPlaylists(callback, retryCount + 1)
}
