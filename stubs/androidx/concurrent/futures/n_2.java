// Stands in for an obfuscated androidx.concurrent.futures class (not on the class path): a future
// whose underlying result is held in b.
package androidx.concurrent.futures;

import java.util.concurrent.CompletableFuture;

public final class n_2 {
    public final CompletableFuture<Object> b = new CompletableFuture<>();
}
