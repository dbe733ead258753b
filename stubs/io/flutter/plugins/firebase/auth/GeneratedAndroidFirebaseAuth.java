// Stands in for FlutterFire's io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth: the
// Pigeon types that FlutterFirebaseAuthUser.F takes.
package io.flutter.plugins.firebase.auth;

public class GeneratedAndroidFirebaseAuth {
    public static class AuthPigeonFirebaseApp {
        public final String appName;

        public AuthPigeonFirebaseApp(String appName) {
            this.appName = appName;
        }
    }

    public interface Result<T> {
        void success(T result);

        void error(Throwable error);
    }
}
