/*
 * Wraps two book-result callbacks in one function object whose mode picks which static helper
 * receives the result together with the stored book id.
 */
package ca.prirato.mantooqapp.androidauto;

import kotlin.jvm.functions.Function1;

/** Handles a result for the given book, chosen by mode. */
public final class BookRequest implements Function1<Object, Object> {
    public final int mode;
    public final String bookId;

    public BookRequest(String bookId, int mode) {
        this.mode = mode;
        this.bookId = bookId;
    }

    @Override
    public final Object invoke(Object result) {
        // Only mode 0 maps to a book; any other value, not just 1, forwards the success log.
        switch (this.mode) {
            case 0:
                return GetBookDetailsResultKt.mapToBook(result, this.bookId);
            default:
                return PlayBookResultKt.forwardSuccessLog(result, this.bookId);
        }
    }
}
