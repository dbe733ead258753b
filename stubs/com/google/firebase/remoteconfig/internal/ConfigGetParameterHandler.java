// Stands in for Firebase Remote Config's com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler:
// a tells a listener which key was read from which container.
package com.google.firebase.remoteconfig.internal;

import com.google.android.gms.common.util.BiConsumer;

public class ConfigGetParameterHandler {
    public static void a(BiConsumer<String, ConfigContainer> listener, String key, ConfigContainer container) {
        listener.accept(key, container);
    }
}
