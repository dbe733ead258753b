// Stands in for Cloud Firestore's com.google.firebase.firestore.EventListener: receives a value or
// an error.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
