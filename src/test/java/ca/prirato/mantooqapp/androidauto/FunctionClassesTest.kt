/*
 * Tests each small function and callback class of the browser service and channel by calling it
 * directly, grouped by the logic each one serves. The groups are service steps, pending-load
 * timeouts, browse loads, channel requests, result handlers, enum name loading, method channel
 * results, retries and images. Most tests start from readyService or from channel, and settle runs
 * the looper until a condition holds. rows and reply wrap a browse result or a callback so that a
 * test reads a single answer. reset runs before and after every test and clears the channels, the
 * cached engine and the static premium cache.
 */
package ca.prirato.mantooqapp.androidauto

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.support.v4.media.*
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.*
import ca.prirato.mantooqapp.*
import ca.prirato.mantooqapp.androidauto.models.*
import com.ryanheise.audioservice.AudioService
import io.flutter.embedding.engine.*
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.descriptors.*
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.internal.JsonException
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The home icon URI, expected as the image link of books that keep their icon.
 */
private const val ICON = "android.resource://ca.prirato.mantooqapp/drawable/ic_home"

/** Each function and callback class, family by family, through the logic it is joined to. */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class FunctionClassesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val channels = mutableListOf<FlutterEngineMethodChannel>()

    /**
     * Runs both before and after each test, so the static premium flags and the cached engine
     * never carry over from one test to another.
     */
    @Before
    @After
    fun reset() {
        channels.forEach { it.cleanup() }
        FlutterEngineCache.getInstance().remove(MainApplication.ENGINE_ID)
        FlutterEngineMethodChannel.cachedPremiumStatus = null
        FlutterEngineMethodChannel.isPremiumCached = false
    }

    /**
     * Defaults to the shared engine, and records every channel so that reset can clean it up.
     */
    private fun channel(engine: FlutterEngine = MainApplication.getOrCreateSharedEngine(app)) =
        FlutterEngineMethodChannel(app, engine).also { channels += it }

    /**
     * Registers the service's browser binder under the component, so a bind to that component
     * connects within the process.
     */
    private fun bind(component: ComponentName, service: MediaBrowserServiceCompat) = shadowOf(app)
        .setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))

    private fun <T : Service> create(type: Class<T>) = Robolectric.buildService(type).create().get()

    /**
     * Creates the shared engine, binds an audio service, creates the browser service and asks for
     * its root, then settles so the startup work is finished before the test uses the service.
     */
    private fun readyService(): MantooqMediaBrowserService {
        MainApplication.getOrCreateSharedEngine(app)
        bind(ComponentName(app, AudioService::class.java), create(AudioService::class.java))
        val service = create(MantooqMediaBrowserService::class.java)
        service.onGetRoot("com.google.android.projection.gearhead", 0, null)
        settle()
        return service
    }

    /**
     * Runs a load into a named browse result, waits until the result has sent once, and returns
     * the sent ids; a send of null gives an empty list.
     */
    private fun rows(start: (BrowseResult<MutableList<MediaItem>>) -> Unit) = BrowseResult<MutableList<MediaItem>>("test").run {
        start(this)
        settle { sendCount > 0 }
        sent.orEmpty().map { it.mediaId!! }
    }

    /**
     * The callback both stores and returns its argument, because the classes under test take
     * callbacks that return a value; waiting stops at the first non-null value.
     */
    private fun reply(start: ((Any?) -> Any?) -> Any?): Any? {
        var value: Any? = null
        start { value = it; it }
        settle { value != null }
        return value
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The status and data map that the result classes treat as a success.
     */
    private fun ok(data: Any?) = mapOf("status" to "SUCCESS", "data" to data)

    private fun item(id: String) = MediaItem(MediaDescriptionCompat.Builder().setMediaId(id).build(), 0)

    // The service's steps
    @Test
    fun serviceTasksRefreshTheRootOfAClientAndStopTheChannel() {
        val service = readyService()
        val component = ComponentName(app, MantooqMediaBrowserService::class.java)
        bind(component, service)
        // A real client connects through the bound component, so each root refresh shows up as one
        // onChildrenLoaded call.
        val client = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        client.connect()
        settle { client.isConnected }
        var loads = 0
        client.subscribe("__ROOT__", object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaItem>) { loads++ }
        })
        // Each step refreshes the root once, mode 2 after verifying again 1 s later.
        val steps = listOf({}, { ServiceTask(service, 3)() }, { ServiceTask(service, 1)() }, { ServiceListKeyTask(emptyList<Any>(), service, "__ROOT__")() },
            { ServiceListHandler(service, "__ROOT__", 0)(null) }, { ServiceTask(service, 2)(); settle(); assertEquals(5, loads); idle(1000) })
        // Every step must add exactly one load; the first, empty step counts the load that comes
        // from subscribing.
        for ((i, step) in steps.withIndex()) {
            step()
            settle { loads == i + 1 }
            assertEquals(i + 1, loads)
        }
        // Mode 9 stops the channel, after which the engine's scope is no longer active.
        ServiceTask(service, 9)()
        assertFalse(service.flutterEngine.scope.isActive)
        client.disconnect()
    }

    @Test
    fun serviceTaskStartWithoutEngineLaunchesTheWarmup() {
        // Mode 0 on a freshly created service starts MainActivity with the warmup extra set to
        // true.
        ServiceTask(create(MantooqMediaBrowserService::class.java), 0)()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("android_auto_warmup", false))
    }

    @Test
    fun chaptersFillTheQueueAndRunnablesRunNowOrLater() {
        val service = readyService()
        // Mode 1 with chapters fills the session queue with one id per chapter, made from the book
        // id and the chapter's index.
        ServiceListHandler(service, "book-garden", 1)(listOf(Chapter("A", 1, true), Chapter("B", 2, true)))
        settle()
        assertEquals(listOf("__CHAPTER__book-garden_0", "__CHAPTER__book-garden_1"),
            MediaControllerCompat(app, service.sessionToken!!).queue.map { it.description.mediaId })
        val ran = mutableListOf<Int>()
        // Mode 1 posts its runnable for later and mode 0 runs it at once, so only 0 is present
        // before the settle.
        ServiceRunnable(service, { ran += 1 }, 1).run()
        ServiceRunnable(service, { ran += 0 }, 0).run()
        assertEquals(listOf(0), ran)
        settle()
        assertEquals(listOf(0, 1), ran)
    }

    // A pending load's timeout and answer
    @Test
    fun timeoutsAnswerOnceAndALateAnswerSendsNothing() {
        val service = readyService()
        for ((parent, mode) in listOf("home" to 0, "__CHAPTERS__book-garden" to 2)) {
            val result = BrowseResult<MutableList<MediaItem>>(parent)
            val flag = Ref.BooleanRef()
            // Home uses the tab timeout and the chapter parent uses the result timeout; both share
            // the flag that the callback reads.
            val timeout = if (mode == 0) TabLoadTask(flag, TabType.HOME, service, result, parent, 0) else ResultTask(flag, parent, service, result, 0)
            // Running the timeout twice must still produce only one send.
            repeat(2) { timeout.run() }
            assertTrue(flag.element)
            // The late answer finds the flag already set and sends nothing more.
            MediaResultCallback(service, timeout, flag, result, mode)(listOf(item("late")))
            settle()
            assertEquals(1, result.sendCount)
            // Digits are trimmed from the ids before the comparison because the error row's id
            // ends in digits; home's timeout also sends a refresh row before it.
            assertEquals(listOfNotNull("__REFRESH__home".takeIf { mode == 0 }, "error_"), result.sent!!.map { it.mediaId!!.trimEnd { c -> c.isDigit() } })
        }
    }

    // Loads into a browser result
    @Test
    fun resultTasksLoadRootCategoriesChaptersAndSendItems() {
        val service = readyService()
        // Modes 0 and 1 load the root tabs and the categories, the key tasks load a category's
        // subcategories and a book's chapters, and the list task in mode 3 sends the given items
        // unchanged.
        assertEquals(listOf("home", "downloads", "categories", "collections"), rows { ResultServiceTask(it, service, 0)() })
        assertEquals(listOf("fiction", "science", "travel").map { "__CATEGORY__cat-$it" }, rows { ResultServiceTask(it, service, 1)() })
        assertEquals(listOf("novels", "stories").map { "__SUBCATEGORY__sub-$it" }, rows { ResultServiceKeyTask(it, service, "cat-fiction", 0)() })
        assertEquals((0..2).map { "__CHAPTER__book-garden_$it" }, rows { ResultServiceKeyTask(it, service, "book-garden", 1)() })
        assertEquals(listOf("x", "y"), rows { ResultListTask(it, listOf(item("x"), item("y")), 3)() })
    }

    // The channel's requests and answers
    @Test
    fun channelTasksHandTheDartRepliesOn() {
        val channel = channel()
        // ChannelAction modes 0 and 1 load categories and books. ChannelTask mode 0 loads
        // chapters, mode 1 loads book details through BookRequest, and mode 2 runs the readiness
        // probe, which answers ready here.
        assertEquals("cat-fiction", (reply { ChannelAction(channel, it, 0, 0)() } as List<Category>)[0].id)
        assertEquals("book-stars", (reply { ChannelAction(channel, it, 0, 1)() } as List<Book>)[0].guid)
        assertEquals(listOf("Seeds", "Rain", "Harvest"), (reply { ChannelTask(channel, "book-garden", it, 0)() } as List<Chapter>).map { it.name })
        assertEquals(Book("The Patient Garden", "Layla Hassan", null, "book-garden", ICON),
            reply { back -> ChannelTask(channel, "book-garden", { it: Any? -> back(BookRequest("book-garden", 0)(it)) }, 1)() })
        assertEquals("ready", reply { ChannelTask(channel, { it("ready") }, { it("not ready") }, 2)() })
    }

    @Test
    fun resultHandlersPassTheirValuesOn() {
        val got = mutableListOf<Any?>()
        val handler = { it: Any? -> got += it; it }
        // In mode 0 a list passes through and anything else becomes an empty list; in mode 1 a
        // Boolean passes through and null becomes false.
        for ((mode, value) in listOf(0 to listOf("a"), 0 to "not a list", 1 to true, 1 to null)) MethodResultHandler(handler, mode)(value)
        // true goes to the first callback and false goes to the second.
        val premium = PremiumResultHandler(Ref.ObjectRef(), 2, { got += "premium $it" }, { got += "not premium $it" }, 5L, channel())
        listOf(true, false).forEach(premium)
        assertEquals(listOf(listOf("a"), emptyList<Any>(), true, false, "premium true", "not premium false"), got)
    }

    // EnumNameIndexLoader
    // An enum descriptor whose element i is named "e<i>" and carries the given alternative names.
    @OptIn(InternalSerializationApi::class)
    private fun descriptor(vararg names: Array<String>?) = buildSerialDescriptor("E", SerialKind.ENUM) {
        names.forEachIndexed { i, alternatives -> element<Unit>("e$i", listOfNotNull(alternatives?.let { JsonNames(*it) })) }
    }

    @Test
    fun enumNameIndexLoaderMapsNamesRejectsRepeatsAndResolvesIds() {
        // The map holds only the alternative names, each mapped to its element's index: a and b
        // map to 0 and c maps to 2, while the element without alternatives adds nothing.
        assertEquals(mapOf("a" to 0, "b" to 0, "c" to 2), EnumNameIndexLoader(1, descriptor(arrayOf("a", "b"), null, arrayOf("c")), Json)())
        val repeat = EnumNameIndexLoader(1, descriptor(arrayOf("a"), arrayOf("a")), Json)
        // A name repeated across two elements throws, and the message names both elements.
        assertTrue(assertThrows(JsonException::class.java) { repeat() }.message!!.contains("'a' for enum value e1 is already one of the names for enum value e0"))
        // Mode 0 gives g for __BOOK__g:2, the text after the prefix and before the colon.
        assertEquals("g", EnumNameIndexLoader(0, "__BOOK__g:2", readyService())())
    }

    // The *Result classes
    @Test
    fun playBookResultReportsEveryFailureToOnError() {
        val errors = mutableListOf<Pair<String, String>>()
        PlayBookResult(channel(), "book-garden") { code, message -> errors += code to message }.run {
            // A SUCCESS status reports nothing. An ERROR status passes on its own code and
            // message, a channel error becomes Unknown error, and notImplemented gets a code and
            // message of its own.
            success(ok(null)); success(mapOf("status" to "ERROR", "error_code" to "NO_BOOK", "error_message" to "No book")); error("E", null, null); notImplemented() }
        assertEquals(listOf("NO_BOOK" to "No book", "E" to "Unknown error", "NOT_IMPLEMENTED" to "Play book method not implemented"), errors)
    }

    @Test
    fun hasPremiumResultCachesOnlyATrueAnswer() {
        val channel = channel()
        val got = mutableListOf<Boolean>()
        val result = HasPremiumResult(channel) { got += it }
        // A false success leaves the premium cache unset.
        result.success(ok(false))
        assertFalse(FlutterEngineMethodChannel.isPremiumCached)
        // error and notImplemented each answer false, and after a true success the cache stays
        // true even when a later success says false.
        result.run { error("E", null, null); notImplemented(); success(ok(true)); success(ok(false)) }
        // Dart answers false; the cached true comes first.
        channel.hasPremium { got += it }
        assertEquals(listOf(false, false, false, true, false, true), got)
    }

    @Test
    fun readinessAndValueResultsFallBackAsDocumented() {
        val channel = channel()
        val calls = mutableListOf<Any?>()
        VerifyFlutterHandlersResult(channel, { calls += "ready" }, { calls += "not ready" }).run {
            // error marks the handlers ready and calls the ready callback, while notImplemented
            // marks them not ready.
            error("E", null, null); calls += channel.isFlutterHandlersReady; notImplemented(); calls += channel.isFlutterHandlersReady }
        // A Double passes through; an Int, an error and notImplemented all fall back to 1.0.
        GetSpeedResult(channel) { calls += it }.run { success(ok(1.5)); success(ok(2)); error("E", null, null); notImplemented() }
        // A chapter map without a playable field comes back as not playable, and the entry that is
        // not a map is dropped; an error gives an empty list.
        GetBookChaptersResult(channel) { calls.add(it) }.run { success(ok(listOf(mapOf("name" to "A", "duration" to 61), 0))); error("E", null, null) }
        // A details map fills the missing author and image link with empty strings and takes the
        // guid from the constructor; a success that is not a map, and notImplemented, both give
        // null.
        GetBookDetailsResult(channel, { calls += it }, "g").run { success(ok(mapOf("title" to "T"))); success(0); notImplemented() }
        assertEquals(listOf("ready", true, "not ready", false, 1.5, 1.0, 1.0, 1.0, listOf(Chapter("A", 61, false)), emptyList<Chapter>(),
            Book("T", "", null, "g", ""), null, null), calls)
    }

    // Retries
    @Test
    fun loadRetriesWaitPerAttemptThenReloadAndGiveUpEmpty() {
        val channel = channel()
        val got = arrayOfNulls<List<*>>(4)
        // notImplemented on attempt 1 of 3 marks the handlers not ready and schedules a reload.
        LoadCategoriesResult(channel, { got[0] = it }, 1, 3, 500).notImplemented()
        assertFalse(channel.isFlutterHandlersReady)
        channel.scope.launch { delayedLoadPlaylists(500, 1, 3, channel) { got[1] = it } }
        channel.scope.launch { channel.retryLoadRoutines(500, 1, 3) { got[2] = it } }
        channel.scope.launch { delayedLoadDownloadedBooks(500, 1, 3, channel) { got[3] = it } }
        // With attempt 1 and a base of 500 ms, the reloads wait 1000 ms: nothing arrives after 999
        // ms, and all four arrive one millisecond later with 3 categories, 2 playlists, 3 routines
        // and 2 downloaded books.
        idle(999)
        assertTrue(got.all { it == null })
        idle(1)
        settle { got.all { it != null } }
        assertEquals(listOf(3, 2, 3, 2), got.map { it!!.size })
        // At attempt 3 of 3, notImplemented gives up and answers an empty list at once.
        LoadRecentBooksResult(channel, { got[0] = it }, 3, 3, 500).notImplemented()
        assertEquals(emptyList<Book>(), got[0])
    }

    @Test
    fun premiumWithoutDartIsFalseAfterThreeAttemptsASecondApart() {
        var premium: Boolean? = null
        // The engine runs no Dart, so the answer is false and arrives only once 2000 ms of looper
        // time have passed.
        channel(FlutterEngine(app)).hasPremium { premium = it }
        idle(1999)
        assertNull(premium)
        idle(1)
        assertEquals(false, premium)
    }

    // Images
    @Test
    fun imagesAreCachedOrFallBackToThePlaceholder() {
        val channel = channel()
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val got = arrayOfNulls<Any>(3)
        // A resource that loads is both returned and cached under its URL.
        channel.scope.launch { got[0] = suspendCancellableCoroutine { ImageLoadTarget(channel, "u", it).onResourceReady(bitmap, null) } }
        // A failed load still returns a bitmap but caches nothing.
        channel.scope.launch { got[1] = suspendCancellableCoroutine { ImageLoadTarget(channel, "v", it).run { onLoadFailed(null); onLoadCleared(null) } } }
        val books = listOf(Book("K", "A", bitmap, "k", ""), Book("T", "A", null, "t", ICON))
        channel.scope.launch { channel.processBookImagesAsync(books) { got[2] = it } }
        settle { got.all { it != null } }
        assertEquals(listOf(bitmap, bitmap), listOf(got[0], channel.imageCache.get("u")))
        assertTrue(got[1] is Bitmap && channel.imageCache.get("v") == null)
        val loaded = got[2] as List<Book>
        // A book that already has a bitmap keeps that same bitmap, while a book with only an icon
        // URI gets an image loaded for it.
        assertTrue(loaded[0].imageLink === bitmap && loaded[1].guid == "t" && loaded[1].imageLink != null)
    }
}
