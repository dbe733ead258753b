// Stands in for FlutterFire's io.flutter.plugins.firebase.functions.FlutterFirebaseFunctionsPlugin:
// b completes the given source.
package io.flutter.plugins.firebase.functions;

import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.Map;

public class FlutterFirebaseFunctionsPlugin {
    public static void b(FlutterFirebaseFunctionsPlugin plugin, Map<?, ?> arguments, TaskCompletionSource<?> source) {
        source.trySetResult(null);
    }
}
