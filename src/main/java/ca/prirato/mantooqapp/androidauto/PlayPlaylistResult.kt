/*
 * Receives the reply to a play-playlist request and takes no action on success, error or a missing
 * handler.
 */
package ca.prirato.mantooqapp.androidauto

import io.flutter.plugin.common.MethodChannel

/**
 * MethodChannel.Result wrapper for playPlaylist operations.
 */
internal class PlayPlaylistResult(
    private val playlistId: String
) : MethodChannel.Result {
    override fun success(result: Any?) {
    }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    }
    override fun notImplemented() {
    }
}
