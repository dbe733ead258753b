// Stands in for Firebase Crashlytics' com.google.firebase.crashlytics.internal.metadata.UserMetadata:
// the user metadata that crash reports carry; b stores a new list of entries in it.
package com.google.firebase.crashlytics.internal.metadata;

import java.util.ArrayList;
import java.util.List;

public class UserMetadata {
    public final List<String> entries = new ArrayList<>();

    public static void b(UserMetadata metadata, List<String> entries) {
        synchronized (metadata.entries) {
            metadata.entries.clear();
            metadata.entries.addAll(entries);
        }
    }
}
