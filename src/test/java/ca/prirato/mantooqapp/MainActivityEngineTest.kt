/*
 * Checks how MainActivity and MainApplication share one Flutter engine through FlutterEngineCache.
 * The first activity caches an engine that is already running Dart, a later activity reuses that
 * engine, and clearing the cache makes the next request build a new one. It also checks that a
 * launch with the warmup extra starts untouchable and moved to the back, and becomes touchable
 * once resumed. Each test first removes the cached engine, so no test sees an engine left by
 * another.
 */
package ca.prirato.mantooqapp

import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityEngineTest {

    @Before
    fun clearCache() {
        FlutterEngineCache.getInstance().remove(MainApplication.ENGINE_ID)
    }

    @Test
    fun launchedActivityCachesItsRunningEngineAndALaterOneReusesIt() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idles the main looper so that startup work posted during setup finishes before the
        // engine is read.
        shadowOf(Looper.getMainLooper()).idle()
        val engine = first.flutterEngine!!
        // The cache key is checked as a literal here, so a change to ENGINE_ID makes this test
        // fail.
        assertSame(engine, FlutterEngineCache.getInstance().get("mantooq_engine"))
        assertTrue(engine.dartExecutor.isExecutingDart)
        assertTrue(MainApplication.isEngineValid())

        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(engine, second.flutterEngine)
    }

    @Test
    fun warmupLaunchIgnoresTouchesUntilResumed() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("android_auto_warmup", true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // Reads only the not-touchable bit of the window flags, and reads it again on every call.
        val flags = { controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE }
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, flags())
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack)
        controller.start().resume()
        // Start and resume clear the flag.
        assertEquals(0, flags())
    }

    @Test
    fun theApplicationSharesOneEngineUntilItIsCleared() {
        val app = RuntimeEnvironment.getApplication()
        val engine = MainApplication.getOrCreateSharedEngine(app)
        assertSame(engine, MainApplication.getOrCreateSharedEngine(app))
        assertTrue(MainApplication.isEngineValid())
        MainApplication.clearEngineFromCache()
        assertEquals(false, MainApplication.isEngineValid())
        // Once the cache is cleared, a new engine is built instead of the old one being returned.
        assertTrue(engine !== MainApplication.getOrCreateSharedEngine(app))
    }
}
