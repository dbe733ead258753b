// Stands in for Firebase Performance's com.google.firebase.perf.v1.TraceMetric: a named trace with
// its duration, built by its Builder.
package com.google.firebase.perf.v1;

public class TraceMetric {
    public final String name;
    public final long durationUs;

    TraceMetric(String name, long durationUs) {
        this.name = name;
        this.durationUs = durationUs;
    }

    public static class Builder {
        public String name;
        public long durationUs;

        public TraceMetric build() {
            return new TraceMetric(name, durationUs);
        }
    }
}
