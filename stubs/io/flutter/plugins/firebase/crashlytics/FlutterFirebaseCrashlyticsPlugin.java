// Stands in for FlutterFire's io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin:
// e completes the given source.
package io.flutter.plugins.firebase.crashlytics;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

public class FlutterFirebaseCrashlyticsPlugin {
    public static void e(FlutterFirebaseCrashlyticsPlugin plugin, TaskCompletionSource<?> source, FirebaseApp app) {
        source.trySetResult(null);
    }
}
