/*
 * Checks DispatchRunnable, whose kind number picks what run() does with the three values before
 * it; each test calls run() on the test thread and then inspects the targets. Kind 0 loads a font
 * from a content provider installed into Robolectric's package manager, kinds 4 and 3 start and
 * finish components on a ComponentRegistry, and the later kinds feed Firebase, Firestore and
 * messaging targets. FontProviderLookup is process-wide, so a provider registered here stays
 * registered.
 */
package app.plugins

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.graphics.Typeface
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.FrameLayout
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.ResolvableFuture
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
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
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.ComponentHolder
import support.ComponentIdentity
import support.ComponentOptions
import support.FontProviderLookup

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {

    /**
     * Keeps every failure in order, and the thread onLoaded ran on, so a test can see which
     * executor did the load.
     */
    private class Outcome : EmojiCompatCallback {
        val failures = ArrayList<Throwable>()
        var loadedOn: Thread? = null
        override fun onLoaded(typeface: Typeface) { loadedOn = Thread.currentThread() }
        override fun onFailed(throwable: Throwable) { failures.add(throwable) }
    }

    // A font provider on the device: answers FontsContract's query with one font and opens its file.
    class FontFileProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query, whatever its uri, selection or order, yields the same single row with id 1.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(FontsContractCompat.Columns._ID)).apply { addRow(arrayOf(1)) }
        /**
         * Every open, whatever the uri, hands out cacheDir/font.ttf read-only; the file must exist
         * before a fetch, so the kind-zero test writes it first.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "font.ttf"), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * No core threads, at most one thread, and an unbounded queue: tasks run one after another on
     * a single worker that exits after a second idle.
     */
    private fun executor() = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())

    @Test
    fun kindsOneAndTwoRunTheCallableUnlessTheTokenIsSetAndTellTheCompleterOnce() {
        val boom = IllegalStateException("boom")
        // Kinds 1 and 2, and the constructor without a kind, are held to the same three behaviors.
        val runs = listOf<(AtomicBoolean, CallbackToFutureAdapter.Completer<Any?>, () -> Any?) -> Runnable>(
            { t, c, f -> DispatchRunnable(t, c, f, 1) }, { t, c, f -> DispatchRunnable(t, c, f, 2) },
            { t, c, f -> DispatchRunnable(t, c, f) })
        for (make in runs) {
            // getFuture runs its lambda at once on this thread, and the returned string only
            // labels the future; the callable's 42 must become the future's value.
            val done = CallbackToFutureAdapter.getFuture<Any?> { make(AtomicBoolean(false), it) { 42 }.run(); "done" }
            assertEquals(42, done.get(1, TimeUnit.SECONDS))
            val failed = CallbackToFutureAdapter.getFuture<Any?> { make(AtomicBoolean(false), it) { throw boom }.run(); "failed" }
            // The ExecutionException must wrap the very exception the callable threw.
            assertSame(boom, assertThrows(ExecutionException::class.java) { failed.get(1, TimeUnit.SECONDS) }.cause)
            var called = false
            // With the token already set, the callable must not run and the completer must not be
            // told, so the future is still pending when checked.
            val cancelled = CallbackToFutureAdapter.getFuture<Any?> { make(AtomicBoolean(true), it) { called = true }.run(); "cancelled" }
            assertTrue(!cancelled.isDone && !called)
        }
    }

    @Test
    fun kindZeroLoadsTheProvidersFontOnTheGivenExecutorOrReportsAMissingProvider() {
        val context = RuntimeEnvironment.getApplication()
        // No provider is registered under this authority, so kind 0 must report the failure
        // without fetching.
        val missing = FontRequest("fonts.missing", "pkg", "query", listOf(listOf(ByteArray(1))))
        val outcome = Outcome()
        val pool = executor()
        DispatchRunnable(FontRequestHolder(missing), outcome, pool, 0).run()
        assertEquals("EmojiCompat font provider not available on this device.", outcome.failures.single().message)
        assertTrue(pool.isShutdown)

        // A provider package whose signature matches the request's certificate serves one font file.
        val certificate = byteArrayOf(1, 2, 3)
        // The provider's class is FontFileProvider and its package matches the request's, so
        // queries for this authority reach it.
        val info = ProviderInfo().apply { authority = "fonts.known"; packageName = "pkg"; name = FontFileProvider::class.java.name }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "pkg"; applicationInfo = ApplicationInfo().apply { packageName = "pkg" }
            // The package's only signature is built from the same bytes as the request's
            // certificate.
            signatures = arrayOf(Signature(certificate)); providers = arrayOf(info) })
        Robolectric.buildContentProvider(FontFileProvider::class.java).create(info)
        File(context.cacheDir, "font.ttf").writeBytes(ByteArray(64) { it.toByte() })
        val request = FontRequest("fonts.known", "pkg", "query", listOf(listOf(certificate)))
        // Registering under the request's authority lets kind 0 find this processor; no executor
        // is assigned to it here, yet the load is expected on the loader's thread.
        FontProviderLookup.register(FontProviderLookup.Provider("fonts.known", FontRequestProcessor(context, request)))
        val loaded = Outcome()
        // A named thread lets the test tell that onLoaded ran on this pool's worker and not on the
        // test thread.
        val loader = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue(), ThreadFactory { Thread(it, "emoji-font") })
        DispatchRunnable(FontRequestHolder(request), loaded, loader, 0).run()
        // Termination needs a shutdown, and the missing-provider case shows that kind 0 shuts its
        // pool down; waiting here gives the queued load up to ten seconds to report.
        assertTrue(loader.awaitTermination(10, TimeUnit.SECONDS))
        assertEquals(emptyList<Throwable>(), loaded.failures)
        assertEquals("emoji-font", loaded.loadedOn?.name)
    }

    @Test
    fun kindsFourAndThreeStartThenFinishAComponentAndTellEveryListener() {
        val registry = ComponentRegistry()
        val told = ArrayList<Pair<ComponentIdentity, Boolean>>()
        // Two listeners are added so the test can check that every finish reaches each of them, in
        // order.
        registry.listeners.add(ComponentListener { id, ok -> told.add(id to ok) })
        registry.listeners.add(ComponentListener { id, ok -> told.add(id to ok) })
        val request = ComponentRequest("sync")
        // Kind 4 starts the request on the holder's registry under its id, sync.
        DispatchRunnable(ComponentHolder(registry), request, ComponentOptions(), 4).run()
        val started = registry.getInstance("sync")!!
        assertSame(request, started.spec)

        // A stale instance finishing under the same id leaves the newer entry in place.
        val stale = ResolvableFuture.create<Boolean>().apply { set(false) }
        // This instance only shares the stored one's request: the stored entry must stay, yet both
        // listeners still hear false.
        DispatchRunnable(registry, stale, ComponentInstance(request, ComponentOptions()), 3).run()
        assertSame(started, registry.getInstance("sync"))

        // A failed result counts as success.
        val failed = ResolvableFuture.create<Boolean>().apply { setException(RuntimeException()) }
        // When the stored instance itself finishes, it is removed from the registry.
        DispatchRunnable(registry, failed, started, 3).run()
        assertNull(registry.getInstance("sync"))
        val id = ComponentIdentity("sync")
        // First two falses from the stale finish, then two trues from the failed one, each pair in
        // listener order.
        assertEquals(listOf(id to false, id to false, id to true, id to true), told)
    }

    @Test
    fun kindFiveEndsTheParentsViewTransitionThenCompletesTheEffect() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val child = View(parent.context)
        parent.addView(child)
        // Calling startViewTransition before removeView keeps the removed child attached, as the
        // next check shows, until the transition is ended.
        parent.startViewTransition(child)
        parent.removeView(child)
        assertSame(parent, child.parent)
        val operation = G0_2(G_2())
        val effect = e_2(operation)
        // Kind 5 must end that transition, which finally detaches the child, and must set the
        // operation's complete flag.
        DispatchRunnable(parent, child, effect, 5).run()
        assertNull(child.parent)
        assertTrue(operation.complete)
    }

    @Test
    fun kindSixReadsTheFragmentsCallbackForEitherDirectionAndRejectsOtherTypes() {
        val entering = G0_2(G_2())
        val leaving = G0_2(G_2())
        // Both true and false through m_2 must run without throwing.
        DispatchRunnable(entering, leaving, m_2(true), 6).run()
        DispatchRunnable(entering, leaving, m_2(false), 6).run()
        // Any other third value, here a plain Boolean, must fail with ClassCastException.
        assertThrows(ClassCastException::class.java) { DispatchRunnable(entering, leaving, true, 6).run() }
    }

    @Test
    fun theLaterKindsHandTheirValuesUnchangedToTheirTarget() {
        val core = CrashlyticsCore()
        val error = RuntimeException()
        val keys = mapOf("k" to "v")
        // Kind 7 must record the same key map in core.recorded against the error.
        DispatchRunnable(core, error, keys, 7).run()
        assertSame(keys, core.recorded[error])

        val client = FirestoreClient()
        val reader = BundleReader(ByteArray(0))
        val task = LoadBundleTask()
        // Kind 9 hands the reader itself to the load task.
        DispatchRunnable(client, reader, task, 9).run()
        assertSame(reader, task.loaded)
        val batch = MutationBatch(1)
        val written = TaskCompletionSource<List<Any>>()
        // Kind 10 takes the batches out of the list: the client keeps the one batch, not the list.
        DispatchRunnable(client, listOf(batch), written, 10).run()
        assertSame(batch, client.batches.single())

        val thrown = arrayOfNulls<Throwable>(1)
        val done = Semaphore(0)
        // Kind 12: run() must not rethrow; the runnable's exception lands in the first array slot
        // and the semaphore is released exactly once.
        DispatchRunnable(Runnable { throw error }, thrown, done, 12).run()
        assertSame(error, thrown[0])
        assertEquals(1, done.availablePermits())
        val result = Any()
        val called = TaskCompletionSource<Any?>()
        // Kind 13: with an executor that runs inline, the callable's result is already set on the
        // completion source when run() returns.
        DispatchRunnable(Callable { result }, java.util.concurrent.Executor { it.run() }, called, 13).run()
        assertSame(result, called.task.result)

        val sessions = SessionManager()
        val session = PerfSession("s")
        // Kind 14 makes the given session the manager's current one.
        DispatchRunnable(sessions, RuntimeEnvironment.getApplication(), session, 14).run()
        assertSame(session, sessions.perfSession)
        val transport = TransportManager()
        val metrics = listOf(GaugeMetric("s"), TraceMetric.Builder().build(), NetworkRequestMetric("u"))
        // Kinds 15, 16 and 17 go by index to the gauge, trace and network metrics; each must be
        // logged, in that order.
        metrics.forEachIndexed { i, metric -> DispatchRunnable(transport, metric, ApplicationProcessState.BACKGROUND, 15 + i).run() }
        assertEquals(metrics, transport.logged.keys.toList())

        val read = ArrayList<Any>()
        val container = ConfigContainer(emptyMap())
        // Kind 18 passes the key, then the container, to the consumer.
        DispatchRunnable(BiConsumer<String, ConfigContainer> { k, c -> read.add(k); read.add(c) }, "key", container, 18).run()
        assertEquals(listOf("key", container), read)
        val analytics = FlutterFirebaseAnalyticsPlugin()
        val set = TaskCompletionSource<Void>()
        // Kind 19 stores the value on the plugin and also completes the task.
        DispatchRunnable(analytics, "user", set, 19).run()
        assertEquals("user", analytics.value)
        assertTrue(set.task.isComplete)
        val config = FirebaseRemoteConfig()
        // Kind 23 takes the defaults map first and the config second; the map must end up as the
        // config's defaults.
        DispatchRunnable(mapOf("d" to 1), config, TaskCompletionSource<Any?>(), 23).run()
        assertEquals(mapOf("d" to 1), config.defaults)

        val answered = ArrayList<Any?>()
        val reply = object : GeneratedAndroidFirebaseFirestore.Result<Void> {
            override fun success(result: Void?) { answered.add("ok") }
            override fun error(error: Throwable) { answered.add(error) }
        }
        val app = GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp("app")
        // Kind 27 must answer the reply once through success and never through error.
        DispatchRunnable(app, "bundle", reply, 27).run()
        assertEquals(listOf("ok"), answered)

        // Any kind not matched above takes the last branch, whatever its number.
        for (kind in listOf(29, -1)) {
            val arguments = mapOf("topic" to "news")
            val sent = TaskCompletionSource<Map<*, *>>()
            DispatchRunnable(FlutterFirebaseMessagingPlugin(), arguments, sent, kind).run()
            // Both kinds must set the very arguments map, unchanged, as the task's result.
            assertSame(arguments, sent.task.result)
        }
    }
}
