/*
 * Keeps one Flutter engine shared through FlutterEngineCache under MainApplication.ENGINE_ID, so
 * this activity reuses a cached engine and re-registers its own engine once the UI shows or the
 * activity resumes. provideFlutterEngine reads the cache, and onFlutterUiDisplayed and onResume
 * write to it. An intent extra "android_auto_warmup" launches the activity untouchable and sends
 * it to the background, and onResume later lifts the touch block. Each lifecycle hook swallows
 * exceptions, so a cache failure never ends the activity.
 */
package ca.prirato.mantooqapp

import android.content.Context
import android.os.Bundle
import android.view.WindowManager

import com.ryanheise.audioservice.AudioServiceActivity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

class MainActivity : AudioServiceActivity() {

    /**
     * Set in onDestroy; once true, onResume stops writing this activity's engine into the cache.
     */
    private var isEngineDetached: Boolean = false
    /**
     * True only when the launching intent carries "android_auto_warmup" as true, and cleared after
     * the first displayed Flutter frame.
     */
    private var isAndroidAutoWarmup: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null intent or a missing extra gives false, so a normal launch skips the block below.
        isAndroidAutoWarmup = intent?.getBooleanExtra("android_auto_warmup", false) ?: false
        if (isAndroidAutoWarmup) {
            // Warm-up launch: ignore touches and send the task to the background
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            moveTaskToBack(true)
        }
    }

    override fun onDestroy() {
        isEngineDetached = true
        try {
            super.onDestroy()
        } catch (e: Exception) {
        }
    }

    override fun onFlutterUiDisplayed() {
        try {
            super.onFlutterUiDisplayed()

            val engine = flutterEngine
            if (engine != null) {
                // Caching after the first frame lets a later provideFlutterEngine call, even from
                // a new activity instance, reuse this running engine.
                FlutterEngineCache.getInstance().put(MainApplication.ENGINE_ID, engine)
            }

            // The warm-up marker only applies to the first displayed frame
            if (isAndroidAutoWarmup) {
                isAndroidAutoWarmup = false
                return
            }
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Always clear NOT_TOUCHABLE flag on resume
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            val engine = flutterEngine
            if (engine != null && !isEngineDetached) {
                val cachedEngine = FlutterEngineCache.getInstance().get(MainApplication.ENGINE_ID)
                // Writes only when the cache is empty or holds another engine; for example, cached
                // engine A is replaced by this activity's engine B, while a cached B is left as it
                // is.
                if (cachedEngine == null) {
                    FlutterEngineCache.getInstance().put(MainApplication.ENGINE_ID, engine)
                } else if (cachedEngine != engine) {
                    FlutterEngineCache.getInstance().put(MainApplication.ENGINE_ID, engine)
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        return try {
            val engine = FlutterEngineCache.getInstance().get(MainApplication.ENGINE_ID)
            // Falls back to the default engine creation when nothing is cached, and also when the
            // cache lookup throws.
            engine ?: super.provideFlutterEngine(context)
        } catch (e: Exception) {
            super.provideFlutterEngine(context)
        }
    }
}
