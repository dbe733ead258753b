// Stands in for Cloud Firestore's com.google.firebase.firestore.LoadBundleTask: the loading of one
// bundle, which holds the bundle once it is loaded.
package com.google.firebase.firestore;

import com.google.firebase.firestore.bundle.BundleReader;

public class LoadBundleTask {
    public volatile BundleReader loaded;
}
