package ca.prirato.mantooqapp.androidauto.models

/**
 * Data class representing a chapter in a book.
 */
data class Chapter(
    val name: String,
    val duration: Int,
    val playable: Boolean
)
