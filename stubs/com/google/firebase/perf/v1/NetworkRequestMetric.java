// Stands in for Firebase Performance's com.google.firebase.perf.v1.NetworkRequestMetric: one network request.
package com.google.firebase.perf.v1;

public class NetworkRequestMetric {
    public final String url;

    public NetworkRequestMetric(String url) {
        this.url = url;
    }
}
