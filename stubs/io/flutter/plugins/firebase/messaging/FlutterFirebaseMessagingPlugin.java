// Stands in for FlutterFire's io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin:
// p completes the source with the map it acted on.
package io.flutter.plugins.firebase.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.Map;

public class FlutterFirebaseMessagingPlugin {
    public static void p(FlutterFirebaseMessagingPlugin plugin, Map<?, ?> arguments, TaskCompletionSource<Map<?, ?>> source) {
        source.trySetResult(arguments);
    }
}
