// Stands in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfig: only
// its default values, by key.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public final Map<String, Object> defaults = new HashMap<>();
}
