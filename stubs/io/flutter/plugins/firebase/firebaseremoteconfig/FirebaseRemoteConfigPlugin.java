// Stands in for FlutterFire's io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin:
// its steps set a config's defaults or complete the given source.
package io.flutter.plugins.firebase.firebaseremoteconfig;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.Map;

public class FirebaseRemoteConfigPlugin {
    public static void f(FirebaseApp app, FirebaseRemoteConfigPlugin plugin, TaskCompletionSource<Void> source) {
        source.trySetResult(null);
    }

    public static void h(FirebaseRemoteConfigPlugin plugin, TaskCompletionSource<Boolean> source) {
        source.trySetResult(null);
    }

    // Sets the map as the config's defaults, then completes the source.
    public static void i(Map<?, ?> defaults, FirebaseRemoteConfig config, TaskCompletionSource<Object> source) {
        synchronized (config.defaults) {
            for (Map.Entry<?, ?> entry : defaults.entrySet()) {
                config.defaults.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        source.trySetResult(null);
    }
}
