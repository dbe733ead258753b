package ca.prirato.mantooqapp.androidauto.models

import android.graphics.Bitmap

/**
 * Data class representing a book in the library.
 */
data class Book(
    val title: String,
    val author: String,
    var imageLink: Bitmap?,
    val guid: String,
    val thumbnail: String
)
