// Stands in for Firebase Performance's com.google.firebase.perf.v1.GaugeMetric: gauge readings of a session.
package com.google.firebase.perf.v1;

public class GaugeMetric {
    public final String sessionId;

    public GaugeMetric(String sessionId) {
        this.sessionId = sessionId;
    }
}
