// Stands in for Firebase Remote Config's com.google.firebase.remoteconfig.internal.ConfigContainer:
// a set of config values, by key.
package com.google.firebase.remoteconfig.internal;

import java.util.Map;

public class ConfigContainer {
    public final Map<String, String> configs;

    public ConfigContainer(Map<String, String> configs) {
        this.configs = configs;
    }
}
