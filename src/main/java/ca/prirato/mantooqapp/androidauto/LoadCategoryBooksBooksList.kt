/*
 * Function object that turns a raw Flutter list into books through the channel's parseBooks,
 * usable wherever a (List<*>) -> List<Book> is expected.
 */
package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.androidauto.models.Book

internal class LoadCategoryBooksBooksList(
    private val channel: FlutterEngineMethodChannel
) : (List<*>) -> List<Book> {
    override fun invoke(list: List<*>): List<Book> {
        return channel.parseBooks(list)
    }
}
