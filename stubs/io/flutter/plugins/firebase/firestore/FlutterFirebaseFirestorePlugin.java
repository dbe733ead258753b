// Stands in for FlutterFire's io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin:
// its static steps complete the given source or result.
package io.flutter.plugins.firebase.firestore;

import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.List;

/**
 * Each step here reports success at once and ignores its other arguments, unlike FlutterFire's
 * plugin, whose steps first act on Firestore.
 */
public class FlutterFirebaseFirestorePlugin {
    public static void G(FlutterFirebaseFirestorePlugin plugin, TaskCompletionSource<Void> source) {
        source.trySetResult(null);
    }

    public static void H(GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp app, List<?> writes,
            GeneratedAndroidFirebaseFirestore.Result<Void> result) {
        result.success(null);
    }

    public static void L(GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp app, String value,
            GeneratedAndroidFirebaseFirestore.Result<Void> result) {
        result.success(null);
    }

    public static void P(Boolean enabled, GeneratedAndroidFirebaseFirestore.Result<Void> result) {
        result.success(null);
    }

    public static void y(GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp app,
            GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest request,
            GeneratedAndroidFirebaseFirestore.Result<Void> result) {
        result.success(null);
    }
}
