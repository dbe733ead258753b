// Stands in for Firebase Performance's com.google.firebase.perf.transport.TransportManager: its steps
// log one metric with the app state it was taken in.
package com.google.firebase.perf.transport;

import com.google.firebase.perf.v1.ApplicationProcessState;
import com.google.firebase.perf.v1.GaugeMetric;
import com.google.firebase.perf.v1.NetworkRequestMetric;
import com.google.firebase.perf.v1.TraceMetric;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransportManager {
    public final Map<Object, ApplicationProcessState> logged = new LinkedHashMap<>();

    /**
     * Firebase Performance sends each metric off the device; this stub only records it with its
     * state.
     */
    private static void log(TransportManager manager, Object metric, ApplicationProcessState state) {
        synchronized (manager.logged) {
            manager.logged.put(metric, state);
        }
    }

    public static void c(TransportManager manager, TraceMetric metric, ApplicationProcessState state) {
        log(manager, metric, state);
    }

    public static void d(TransportManager manager, NetworkRequestMetric metric, ApplicationProcessState state) {
        log(manager, metric, state);
    }

    public static void f(TransportManager manager, GaugeMetric metric, ApplicationProcessState state) {
        log(manager, metric, state);
    }
}
