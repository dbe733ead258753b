// Stands in for FlutterFire's io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin:
// d keeps the given value on the plugin and completes the source.
package io.flutter.plugins.firebase.analytics;

import com.google.android.gms.tasks.TaskCompletionSource;

public class FlutterFirebaseAnalyticsPlugin {
    public volatile String value;

    public static void d(FlutterFirebaseAnalyticsPlugin plugin, String value, TaskCompletionSource<Void> source) {
        plugin.value = value;
        source.trySetResult(null);
    }
}
