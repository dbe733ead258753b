package app.plugins

import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import androidx.concurrent.futures.k_2
import androidx.concurrent.futures.n_2
import androidx.core.provider.FontRequest
import androidx.fragment.app.G0_2
import androidx.fragment.app.G_2
import androidx.fragment.app.e_2
import androidx.fragment.app.m_2
import callbacks.EmojiCompatCallback
import com.google.android.gms.common.util.BiConsumer
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.model.mutation.MutationBatch
import com.google.firebase.perf.session.PerfSession
import com.google.firebase.perf.session.SessionManager
import com.google.firebase.perf.transport.TransportManager
import com.google.firebase.perf.v1.ApplicationProcessState
import com.google.firebase.perf.v1.GaugeMetric
import com.google.firebase.perf.v1.NetworkRequestMetric
import com.google.firebase.perf.v1.TraceMetric
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import components.ComponentInstance
import components.ComponentListener
import components.ComponentRegistry
import components.ComponentRequest
import fonts.FontRequestHolder
import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.ComponentHolder
import support.ComponentIdentity
import support.ComponentOptions
import support.FontProviderLookup

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {

    // Records every call that the completer gets.
    private class Completer : k_2(n_2()) {
        val calls = ArrayList<Pair<String, Any?>>()
        override fun a(value: Any?): Boolean { calls.add("a" to value); return super.a(value) }
        override fun b(error: Throwable?): Boolean { calls.add("b" to error); return super.b(error) }
    }

    private class Outcome : EmojiCompatCallback {
        val failures = ArrayList<Throwable>()
        override fun onLoaded(typeface: Typeface) { throw AssertionError("no font provider serves the host") }
        override fun onFailed(throwable: Throwable) { failures.add(throwable) }
    }

    private fun executor() = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())

    @Test
    fun kindsOneAndTwoRunTheCallableUnlessTheTokenIsSetAndTellTheCompleterOnce() {
        val boom = IllegalStateException("boom")
        val runs = listOf<(AtomicBoolean, k_2, () -> Any?) -> Runnable>(
            { t, c, f -> DispatchRunnable(t, c, f, 1) }, { t, c, f -> DispatchRunnable(t, c, f, 2) },
            { t, c, f -> DispatchRunnable(t, c, f) })
        for (make in runs) {
            val done = Completer()
            make(AtomicBoolean(false), done) { 42 }.run()
            assertEquals(listOf("a" to 42), done.calls)
            val failed = Completer()
            make(AtomicBoolean(false), failed) { throw boom }.run()
            assertEquals(listOf<Pair<String, Any?>>("b" to boom), failed.calls)
            val cancelled = Completer()
            var called = false
            make(AtomicBoolean(true), cancelled) { called = true }.run()
            assertTrue(cancelled.calls.isEmpty() && !called)
        }
    }

    @Test
    fun kindZeroLoadsThroughTheProvidersProcessorOrReportsAMissingProvider() {
        val context = RuntimeEnvironment.getApplication()
        val missing = FontRequest("fonts.missing", "pkg", "query", listOf(listOf(ByteArray(1))))
        val outcome = Outcome()
        val pool = executor()
        DispatchRunnable(FontRequestHolder(missing), outcome, pool, 0).run()
        assertEquals("EmojiCompat font provider not available on this device.", outcome.failures.single().message)
        assertTrue(pool.isShutdown)

        // The provider's processor loads on the given executor; the host has no such font package,
        // so the load itself fails, and the processor's callback reports it and shuts the executor down.
        val request = FontRequest("fonts.known", "pkg", "query", listOf(listOf(ByteArray(1))))
        val processor = FontRequestProcessor(context, request)
        FontProviderLookup.register(FontProviderLookup.Provider("fonts.known", processor))
        val loaded = Outcome()
        val loader = executor()
        DispatchRunnable(FontRequestHolder(request), loaded, loader, 0).run()
        assertTrue(loader.awaitTermination(10, TimeUnit.SECONDS))
        assertSame(loader, processor.executor)
        assertTrue(loaded.failures.single().message!!.contains("fonts.known"))
    }

    @Test
    fun kindsFourAndThreeStartThenFinishAComponentAndTellEveryListener() {
        val registry = ComponentRegistry()
        val told = ArrayList<Pair<ComponentIdentity, Boolean>>()
        registry.listeners.add(ComponentListener { id, ok -> told.add(id to ok) })
        registry.listeners.add(ComponentListener { id, ok -> told.add(id to ok) })
        val request = ComponentRequest("sync")
        DispatchRunnable(ComponentHolder(registry), request, ComponentOptions(), 4).run()
        val started = registry.getInstance("sync")!!
        assertSame(request, started.spec)

        // A stale instance finishing under the same id leaves the newer entry in place.
        val stale = n_2().apply { b.complete(false) }
        DispatchRunnable(registry, stale, ComponentInstance(request, ComponentOptions()), 3).run()
        assertSame(started, registry.getInstance("sync"))

        // A failed result counts as success.
        val failed = n_2().apply { b.completeExceptionally(RuntimeException()) }
        DispatchRunnable(registry, failed, started, 3).run()
        assertNull(registry.getInstance("sync"))
        val id = ComponentIdentity("sync")
        assertEquals(listOf(id to false, id to false, id to true, id to true), told)
    }

    @Test
    fun kindFiveEndsTheParentsViewTransitionThenCompletesTheEffect() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val child = View(parent.context)
        parent.addView(child)
        parent.startViewTransition(child)
        parent.removeView(child)
        assertSame(parent, child.parent)
        val operation = G0_2(G_2())
        val effect = e_2(operation)
        DispatchRunnable(parent, child, effect, 5).run()
        assertNull(child.parent)
        assertTrue(operation.complete)
    }

    @Test
    fun kindSixReadsTheFragmentsCallbackForEitherDirectionAndRejectsOtherTypes() {
        val entering = G0_2(G_2())
        val leaving = G0_2(G_2())
        DispatchRunnable(entering, leaving, m_2(true), 6).run()
        DispatchRunnable(entering, leaving, m_2(false), 6).run()
        assertThrows(ClassCastException::class.java) { DispatchRunnable(entering, leaving, true, 6).run() }
    }

    @Test
    fun theLaterKindsHandTheirValuesUnchangedToTheirTarget() {
        val core = CrashlyticsCore()
        val error = RuntimeException()
        val keys = mapOf("k" to "v")
        DispatchRunnable(core, error, keys, 7).run()
        assertSame(keys, core.recorded[error])

        val client = FirestoreClient()
        val reader = BundleReader(ByteArray(0))
        val task = LoadBundleTask()
        DispatchRunnable(client, reader, task, 9).run()
        assertSame(reader, task.loaded)
        val batch = MutationBatch(1)
        val written = TaskCompletionSource<List<Any>>()
        DispatchRunnable(client, listOf(batch), written, 10).run()
        assertSame(batch, client.batches.single())

        val thrown = arrayOfNulls<Throwable>(1)
        val done = Semaphore(0)
        DispatchRunnable(Runnable { throw error }, thrown, done, 12).run()
        assertSame(error, thrown[0])
        assertEquals(1, done.availablePermits())
        val result = Any()
        val called = TaskCompletionSource<Any?>()
        DispatchRunnable(Callable { result }, java.util.concurrent.Executor { it.run() }, called, 13).run()
        assertSame(result, called.task.result)

        val sessions = SessionManager()
        val session = PerfSession("s")
        DispatchRunnable(sessions, RuntimeEnvironment.getApplication(), session, 14).run()
        assertSame(session, sessions.perfSession)
        val transport = TransportManager()
        val metrics = listOf(GaugeMetric("s"), TraceMetric.Builder().build(), NetworkRequestMetric("u"))
        metrics.forEachIndexed { i, metric -> DispatchRunnable(transport, metric, ApplicationProcessState.BACKGROUND, 15 + i).run() }
        assertEquals(metrics, transport.logged.keys.toList())

        val read = ArrayList<Any>()
        val container = ConfigContainer(emptyMap())
        DispatchRunnable(BiConsumer<String, ConfigContainer> { k, c -> read.add(k); read.add(c) }, "key", container, 18).run()
        assertEquals(listOf("key", container), read)
        val analytics = FlutterFirebaseAnalyticsPlugin()
        val set = TaskCompletionSource<Void>()
        DispatchRunnable(analytics, "user", set, 19).run()
        assertEquals("user", analytics.value)
        assertTrue(set.task.isComplete)
        val config = FirebaseRemoteConfig()
        DispatchRunnable(mapOf("d" to 1), config, TaskCompletionSource<Any?>(), 23).run()
        assertEquals(mapOf("d" to 1), config.defaults)

        val answered = ArrayList<Any?>()
        val reply = object : GeneratedAndroidFirebaseFirestore.Result<Void> {
            override fun success(result: Void?) { answered.add("ok") }
            override fun error(error: Throwable) { answered.add(error) }
        }
        val app = GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp("app")
        DispatchRunnable(app, "bundle", reply, 27).run()
        assertEquals(listOf("ok"), answered)

        // Any kind not matched above takes the last branch, whatever its number.
        for (kind in listOf(29, -1)) {
            val arguments = mapOf("topic" to "news")
            val sent = TaskCompletionSource<Map<*, *>>()
            DispatchRunnable(FlutterFirebaseMessagingPlugin(), arguments, sent, kind).run()
            assertSame(arguments, sent.task.result)
        }
    }
}
