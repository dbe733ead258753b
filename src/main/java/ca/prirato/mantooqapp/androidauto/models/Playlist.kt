package ca.prirato.mantooqapp.androidauto.models

/**
 * Data class representing a playlist with its book count.
 */
data class Playlist(
    val id: String,
    val name: String,
    val bookCount: Int
)
