// Stands in for Firebase Performance's com.google.firebase.perf.config.DeviceCacheManager: a cache of
// settings on the device; a opens it in the given context's shared preferences.
package com.google.firebase.perf.config;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceCacheManager {
    public volatile SharedPreferences preferences;

    public static void a(DeviceCacheManager manager, Context context) {
        if (manager.preferences == null && context != null) {
            manager.preferences = context.getSharedPreferences("perf_device_cache", Context.MODE_PRIVATE);
        }
    }
}
