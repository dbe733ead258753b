package ca.prirato.mantooqapp.androidauto.models

/**
 * Data class representing a category in the library.
 */
data class Category(
    val id: String,
    val name: String,
    val order: Int,
    val subCategory: List<SubCategory>
)
