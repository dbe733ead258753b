// Stands in for FlutterFire's io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore:
// the Pigeon types that its static steps take.
package io.flutter.plugins.firebase.firestore;

public class GeneratedAndroidFirebaseFirestore {
    /**
     * Only appName; FlutterFire's class also carries settings and databaseURL.
     */
    public static class FirestorePigeonFirebaseApp {
        public final String appName;

        public FirestorePigeonFirebaseApp(String appName) {
            this.appName = appName;
        }
    }

    public enum PersistenceCacheIndexManagerRequest {
        ENABLE_INDEX_AUTO_CREATION,
        DISABLE_INDEX_AUTO_CREATION,
        DELETE_ALL_INDEXES
    }

    public interface Result<T> {
        void success(T result);

        void error(Throwable error);
    }
}
