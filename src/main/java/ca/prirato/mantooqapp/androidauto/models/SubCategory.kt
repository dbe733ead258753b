package ca.prirato.mantooqapp.androidauto.models

/**
 * Data class representing a sub-category in the library.
 */
data class SubCategory(
    val id: String,
    val name: String,
    val order: Int
)
