package ca.prirato.mantooqapp.androidauto.models

/**
 * Data class representing a routine with its book count and completion state.
 */
data class Routine(
    val id: String,
    val name: String,
    val bookCount: Int,
    val isCompleted: Boolean
)
