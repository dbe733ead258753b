/*
 * Owns the single cached Flutter engine stored under ENGINE_ID. getOrCreateSharedEngine builds
 * that engine and starts it at the default Dart entrypoint on its first call, then returns the
 * cached one after that. isEngineValid reports whether a cached engine is running Dart, and
 * clearEngineFromCache drops it, which onTerminate does. All three lock engineLock, so
 * check-then-create and removal cannot interleave across threads.
 */
package ca.prirato.mantooqapp

import android.content.Context

import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

class MainApplication : FlutterApplication() {

    companion object {
        /**
         * The id MainActivity and the media browser service cache and find the engine under.
         */
        const val ENGINE_ID = "mantooq_engine"

        @Volatile
        private var engineInitialized = false
        private val engineLock = Any()

        fun isEngineValid(): Boolean {
            synchronized(engineLock) {
                return try {
                    val engine = FlutterEngineCache.getInstance().get(ENGINE_ID)
                    // Needs both a cached engine and an executor that has started Dart; any
                    // exception counts as not valid.
                    engine != null && engine.dartExecutor.isExecutingDart
                } catch (e: Exception) {
                    false
                }
            }
        }

        fun clearEngineFromCache() {
            synchronized(engineLock) {
                try {
                    FlutterEngineCache.getInstance().remove(ENGINE_ID)
                    engineInitialized = false
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Returns the shared FlutterEngine, creating and caching it if needed.
         */
        fun getOrCreateSharedEngine(context: Context): FlutterEngine {
            synchronized(engineLock) {
                var engine = FlutterEngineCache.getInstance().get(ENGINE_ID)
                if (engine == null) {
                    // The application context keeps the long-lived engine from holding an activity
                    // or service context.
                    engine = FlutterEngine(context.applicationContext)
                    // Dart starts before the put, so any reader of the cache, isEngineValid
                    // included, sees an engine that is already running.
                    engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
                    FlutterEngineCache.getInstance().put(ENGINE_ID, engine)
                    engineInitialized = true
                }
                return engine
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onTerminate() {
        super.onTerminate()
        // After removal, a later getOrCreateSharedEngine call would build and cache a new engine.
        clearEngineFromCache()
    }
}
