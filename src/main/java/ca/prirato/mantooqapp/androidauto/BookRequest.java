package ca.prirato.mantooqapp.androidauto;

import functions.PerformanceHolder;

/** Handles a result for the given book, chosen by mode. */
public final class BookRequest implements PerformanceHolder {
    public final int mode;
    public final String bookId;

    public BookRequest(String str, int mode) {
        this.mode = mode;
        this.bookId = str;
    }

    @Override
    public final Object invoke(Object obj) {
        // Mode 0 maps the result to a book with this id; any other mode forwards a success log for
        // it.
        switch (this.mode) {
            case 0:
                return GetBookDetailsResultKt.mapToBook(obj, this.bookId);
            default:
                return PlayBookResultKt.forwardSuccessLog(obj, this.bookId);
        }
    }
}
