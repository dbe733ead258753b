// Stands in for FlutterFire's io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin$onListen$1,
// the config-update listener: a sends the updated keys to the event sink.
package io.flutter.plugins.firebase.firebaseremoteconfig;

import io.flutter.plugin.common.EventChannel;
import java.util.ArrayList;

public class FirebaseRemoteConfigPlugin$onListen$1 {
    public static void a(EventChannel.EventSink sink, ArrayList<String> keys) {
        sink.success(keys);
    }
}
