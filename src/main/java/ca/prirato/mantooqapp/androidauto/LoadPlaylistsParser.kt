/*
 * Wraps the channel's playlist parsing as a function value that maps a raw list to playlists.
 */
package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.androidauto.models.Playlist

internal class LoadPlaylistsParser(
    private val channel: FlutterEngineMethodChannel
) : (List<*>) -> List<Playlist> {
    override fun invoke(list: List<*>): List<Playlist> {
        return channel.parsePlaylists(list)
    }
}
