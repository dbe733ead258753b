/*
 * Fills in missing cover images for a list of books one at a time, then passes the whole list to
 * the callback once.
 */
package ca.prirato.mantooqapp.androidauto

import android.graphics.Bitmap

import ca.prirato.mantooqapp.androidauto.models.Book

internal suspend fun FlutterEngineMethodChannel.processBookImagesAsync(
    books: List<Book>,
    callback: (List<Book>) -> Unit
) {
    val booksWithImages = books.map { book ->
        if (book.imageLink != null) {
            book
        } else {
            // Load thumbnail, falling back to the placeholder on failure
            try {
                val bitmap = loadImageAsync(book.thumbnail)
                // A loaded value that is not a Bitmap becomes null; only a thrown exception
                // selects the placeholder.
                book.copy(imageLink = bitmap as? Bitmap)
            } catch (e: Exception) {
                book.copy(imageLink = placeholderBitmap)
            }
        }
    }

    callback(booksWithImages)
}
