// Stands in for Cloud Firestore's com.google.firebase.firestore.core.AsyncEventListener: hands events
// on to its listener until it is muted.
package com.google.firebase.firestore.core;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;

public class AsyncEventListener<T> {
    private final EventListener<T> listener;
    public volatile boolean muted;

    public AsyncEventListener(EventListener<T> listener) {
        this.listener = listener;
    }

    public static <T> void a(AsyncEventListener<T> async, T value, FirebaseFirestoreException error) {
        if (!async.muted) {
            async.listener.onEvent(value, error);
        }
    }
}
