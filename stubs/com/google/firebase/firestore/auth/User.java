// Stands in for Cloud Firestore's com.google.firebase.firestore.auth.User: the signed-in user, by uid.
package com.google.firebase.firestore.auth;

public class User {
    public final String uid;

    public User(String uid) {
        this.uid = uid;
    }
}
