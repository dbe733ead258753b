// Stands in for FlutterFire's io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin: only M,
// which completes the given source.
package io.flutter.plugins.firebase.auth;

import com.google.android.gms.tasks.TaskCompletionSource;

public class FlutterFirebaseAuthPlugin {
    public static void M(FlutterFirebaseAuthPlugin plugin, TaskCompletionSource<Boolean> source) {
        source.trySetResult(null);
    }
}
