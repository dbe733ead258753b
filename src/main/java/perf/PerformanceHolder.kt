package perf

import io.flutter.plugins.firebase.performance.FlutterFirebasePerformancePlugin

/** Holds the performance plugin once it is handed over. */
class PerformanceHolder {
    @Volatile @JvmField var plugin: FlutterFirebasePerformancePlugin? = null
}
