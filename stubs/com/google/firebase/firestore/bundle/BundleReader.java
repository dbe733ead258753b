// Stands in for Cloud Firestore's com.google.firebase.firestore.bundle.BundleReader: the bytes of a
// bundle to load.
package com.google.firebase.firestore.bundle;

public class BundleReader {
    public final byte[] data;

    public BundleReader(byte[] data) {
        this.data = data;
    }
}
