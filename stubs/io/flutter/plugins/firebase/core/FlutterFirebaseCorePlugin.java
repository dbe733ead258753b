// Stands in for FlutterFire's io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin: answers
// with the name and options of a (real) FirebaseApp.
package io.flutter.plugins.firebase.core;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterFirebaseCorePlugin {
    static Map<String, Object> appMap(FirebaseApp app) {
        FirebaseOptions options = app.getOptions();
        Map<String, Object> map = new HashMap<>();
        map.put("name", app.getName());
        map.put("apiKey", options.getApiKey());
        map.put("appId", options.getApplicationId());
        map.put("projectId", options.getProjectId());
        return map;
    }

    // Completes the source with the app that has this name, or with the error if there is none.
    public static void m(TaskCompletionSource<Map<String, Object>> source, String appName) {
        try {
            source.setResult(appMap(FirebaseApp.getInstance(appName)));
        } catch (Exception e) {
            source.setException(e);
        }
    }

    public static void n(FlutterFirebaseCorePlugin plugin, FirebaseApp app, TaskCompletionSource<List<?>> source) {
        try {
            source.setResult(Collections.singletonList(appMap(app)));
        } catch (Exception e) {
            source.setException(e);
        }
    }
}
