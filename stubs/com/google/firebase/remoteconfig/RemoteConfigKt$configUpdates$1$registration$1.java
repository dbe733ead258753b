// Stands in for Firebase Remote Config's com.google.firebase.remoteconfig.RemoteConfigKt$configUpdates$1$registration$1,
// the listener behind the configUpdates flow: a hands a config update to the flow's holder.
package com.google.firebase.remoteconfig;

import flow.RemoteConfigHolder;

public class RemoteConfigKt$configUpdates$1$registration$1 {
    public static void a(RemoteConfigHolder holder, ConfigUpdate update) {
        holder.send(update);
    }
}
