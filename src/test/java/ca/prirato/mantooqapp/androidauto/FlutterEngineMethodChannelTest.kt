/*
 * Exercises FlutterEngineMethodChannel against the Dart side of the shared engine, with each
 * request answering through a callback. setUp removes any cached engine and builds a new one, and
 * the premium cache is cleared before and after each test so one test's answer cannot leak into
 * the next. Replies arrive only while the main looper runs, so until and await step the looper
 * until a value appears. The last two tests use engines that run no Dart, covering the answers
 * given at once and the retry path.
 */
package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.MainApplication
import ca.prirato.mantooqapp.androidauto.models.Book
import ca.prirato.mantooqapp.androidauto.models.Category
import ca.prirato.mantooqapp.androidauto.models.Chapter
import ca.prirato.mantooqapp.androidauto.models.Playlist
import ca.prirato.mantooqapp.dart.DartSide
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FlutterEngineMethodChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var engine: FlutterEngine
    private lateinit var channel: FlutterEngineMethodChannel

    @Before
    fun setUp() {
        FlutterEngineCache.getInstance().remove(MainApplication.ENGINE_ID)
        engine = MainApplication.getOrCreateSharedEngine(app)
        channel = FlutterEngineMethodChannel(app, engine)
        channel.clearPremiumStatusCache()
    }

    @After
    fun tearDown() {
        channel.clearPremiumStatusCache()
        channel.cleanup()
    }

    /** Runs the main looper, 10 ms of its clock at a time, until [read] gives the reply of the app's callbacks and background loads. */
    private fun <T : Any> until(read: () -> T?): T {
        // The 20 s deadline is wall-clock time, not looper time, so a reply that never comes fails
        // with "no reply" instead of hanging.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (read() == null && System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
        return read() ?: throw AssertionError("no reply")
    }

    /**
     * Starts a request with a callback that stores its value, then steps the looper until that
     * value is set; T is non-null because a null reply could not be told apart from no reply.
     */
    private fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
        var value: T? = null
        start { value = it }
        return until { value }
    }

    @Test
    fun playedBookBecomesTheFirstRecentBook() {
        val before = await<List<Book>> { channel.loadRecentBooks(it) }
        // The first recent book must differ before playing, otherwise the order check below would
        // prove nothing.
        assertFalse(before.first().guid == "book-rivers")
        channel.playBook("book-rivers")
        val after = await<List<Book>> { channel.loadRecentBooks(it) }
        // The played book goes to the front and the earlier list follows unchanged; every book
        // comes back with an image.
        assertEquals(listOf("book-rivers") + before.map { it.guid }, after.map { it.guid })
        assertTrue(after.all { it.imageLink != null })
    }

    @Test
    fun categoriesCarryTheirSubcategoriesAndEachIdListsItsBooks() {
        val categories = await<List<Category>> { channel.loadCategories(it) }
        val fiction = categories.first { it.id == "cat-fiction" }
        assertEquals(listOf("sub-novels", "sub-stories"), fiction.subCategory.map { it.id })
        // A category id lists its books, a subcategory id lists its own subset, and an unknown id
        // gives an empty list rather than no reply.
        assertEquals(listOf("book-garden", "book-letters"), await<List<Book>> { channel.loadCategoryBooks("cat-fiction", it) }.map { it.guid })
        assertEquals(listOf("book-letters"), await<List<Book>> { channel.loadCategoryBooks("sub-stories", it) }.map { it.guid })
        assertTrue(await<List<Book>> { channel.loadCategoryBooks("no-such-category", it) }.isEmpty())
    }

    @Test
    fun chaptersComeWithDurationsAndPlayability() {
        val chapters = await<List<Chapter>> { channel.getBookChapters("book-engineer", it) }
        assertEquals(listOf(930, 870, 300), chapters.map { it.duration })
        // The third chapter is listed but is not playable.
        assertEquals(listOf(true, true, false), chapters.map { it.playable })
    }

    @Test
    fun speedReadsBackWhatWasSet() {
        // The speed is 1.0 before any set; a delta of 0.0 allows no rounding.
        assertEquals(1.0, await<Double> { channel.getSpeed("book-stars", it) }, 0.0)
        channel.setSpeed("book-stars", 1.75)
        assertEquals(1.75, await<Double> { channel.getSpeed("book-stars", it) }, 0.0)
    }

    @Test
    fun premiumIsFalseUntilThePurchaseIsMade() {
        assertFalse(await<Boolean> { channel.hasPremium(it) })
        // Sets the purchase on the Dart side; the earlier false answer was not cached, so the
        // refresh asks again and sees true.
        DartSide.of(engine)!!.setHasPremium(true)
        assertTrue(await<Boolean> { channel.refreshPremiumStatus(it) })
    }

    @Test
    fun aDetachedEngineAnswersTheReadinessProbeAndBookDetailsAtOnce() {
        // This engine never runs Dart, so the readiness probe answers not ready and book details
        // answer null before each call returns, without any looper step.
        val detached = FlutterEngineMethodChannel(app, FlutterEngine(app))
        val answers = mutableListOf<String>()
        detached.verifyFlutterHandlersReady({ answers += "ready" }, { answers += "not ready" })
        detached.getBookDetails("book-rivers") { answers += "details: $it" }
        assertEquals(listOf("not ready", "details: null"), answers)
        detached.cleanup()
    }

    @Test
    fun playlistsRetryWhileDartHasNoHandlerThenGiveUpEmpty() {
        val waiting = FlutterEngine(app)
        val late = FlutterEngineMethodChannel(app, waiting)
        var playlists: List<Playlist>? = null
        late.loadPlaylists({ playlists = it })
        // After 600 ms of looper time with no Dart running there is still no answer, because the
        // load is still retrying.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertNull(playlists)
        // Starting the default entrypoint lets a later retry succeed; the two playlists have 2 and
        // 0 books.
        waiting.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        assertEquals(listOf(2, 0), until { playlists }.map { it.bookCount })

        val never = FlutterEngineMethodChannel(app, FlutterEngine(app))
        // With an engine that never runs Dart, the load ends with an empty list once its retries
        // run out.
        assertTrue(await<List<Playlist>> { never.loadPlaylists(it) }.isEmpty())
        late.cleanup()
        never.cleanup()
    }
}
