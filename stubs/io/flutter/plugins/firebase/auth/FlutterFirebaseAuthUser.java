// Stands in for FlutterFire's io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser: F answers
// the result with the app and the flag it was asked with.
package io.flutter.plugins.firebase.auth;

import java.util.HashMap;
import java.util.Map;

public class FlutterFirebaseAuthUser {
    public static void F(GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp app,
            GeneratedAndroidFirebaseAuth.Result<Map<String, Object>> result, Boolean flag) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("appName", app.appName);
        answer.put("flag", flag);
        result.success(answer);
    }
}
