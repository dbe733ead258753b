// Stands in for Firebase Performance's com.google.firebase.perf.metrics.AppStartTrace: the app start
// trace; b builds the trace from the builder and keeps it as the logged start trace.
package com.google.firebase.perf.metrics;

import com.google.firebase.perf.v1.TraceMetric;
import java.util.ArrayList;
import java.util.List;

public class AppStartTrace {
    public final List<TraceMetric> logged = new ArrayList<>();

    public static void b(AppStartTrace trace, TraceMetric.Builder builder) {
        synchronized (trace.logged) {
            trace.logged.add(builder.build());
        }
    }
}
