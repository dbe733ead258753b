// Stands in for Firebase Remote Config's com.google.firebase.remoteconfig.ConfigUpdate: the keys that
// a real-time config update changed.
package com.google.firebase.remoteconfig;

import java.util.Set;

public class ConfigUpdate {
    public final Set<String> updatedKeys;

    public ConfigUpdate(Set<String> updatedKeys) {
        this.updatedKeys = updatedKeys;
    }
}
