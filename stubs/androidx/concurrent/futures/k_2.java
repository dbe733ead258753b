// Stands in for an obfuscated androidx.concurrent.futures completer (not on the class path): a sets
// its future's value, b its error; only the first of them takes effect.
package androidx.concurrent.futures;

public class k_2 {
    public final n_2 future;

    public k_2(n_2 future) {
        this.future = future;
    }

    public boolean a(Object value) {
        return future.b.complete(value);
    }

    public boolean b(Throwable error) {
        return future.b.completeExceptionally(error);
    }
}
