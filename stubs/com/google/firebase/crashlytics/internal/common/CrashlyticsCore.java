// Stands in for Firebase Crashlytics' com.google.firebase.crashlytics.internal.common.CrashlyticsCore:
// i records a non-fatal error with its custom keys.
package com.google.firebase.crashlytics.internal.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashlyticsCore {
    public final Map<Throwable, Map<?, ?>> recorded = new LinkedHashMap<>();

    public static void i(CrashlyticsCore core, Throwable error, Map<?, ?> keys) {
        synchronized (core.recorded) {
            core.recorded.put(error, keys);
        }
    }
}
