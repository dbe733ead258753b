// Stands in for FlutterFire's io.flutter.plugins.firebase.performance.FlutterFirebasePerformancePlugin:
// h hands the plugin to the performance holder.
package io.flutter.plugins.firebase.performance;

import perf.PerformanceHolder;

public class FlutterFirebasePerformancePlugin {
    public static void h(PerformanceHolder holder, FlutterFirebasePerformancePlugin plugin) {
        holder.plugin = plugin;
    }
}
