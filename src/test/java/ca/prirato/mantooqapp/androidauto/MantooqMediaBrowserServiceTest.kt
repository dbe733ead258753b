/*
 * Drives MantooqMediaBrowserService under Robolectric the way Android Auto's host would: asking
 * for the root, browsing tabs, categories and chapters, playing media ids and sending transport
 * controls. Each check reads both the service's own session and the AudioService session it
 * forwards to. setUp creates a real AudioService and registers its binder so the browser service
 * reaches that same instance. Tests that need Dart data call connectWithCachedEngine before
 * browsing. tearDown clears the cached engine and the static premium cache in
 * FlutterEngineMethodChannel, because both outlive a single test and would carry answers into the
 * next one. Timed behaviour is driven by advancing the main looper's clock with idleFor, not by
 * waiting.
 */
package ca.prirato.mantooqapp.androidauto

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.browse
import androidx.media.settle
import ca.prirato.mantooqapp.MainActivity
import ca.prirato.mantooqapp.MainApplication
import ca.prirato.mantooqapp.androidauto.models.TabType
import ca.prirato.mantooqapp.dart.DartSide
import com.ryanheise.audioservice.AudioService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Android Auto's calls through the service, the channel, the providers and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MantooqMediaBrowserServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The caller package that onGetRoot treats as Android Auto: only this package gets the root
     * together with the MainActivity warm-up start, as the first test checks.
     */
    private val androidAuto = "com.google.android.projection.gearhead"
    private lateinit var audio: AudioService
    private lateinit var service: MantooqMediaBrowserService

    @Before
    fun setUp() {
        // Built before the browser service so that the instance the tests inspect through
        // audioSession is the one the browser service binds to.
        audio = Robolectric.buildService(AudioService::class.java).create().get()
        // Makes any bindService aimed at the AudioService component hand back this instance's
        // media-browser binder, instead of Robolectric leaving the bind unanswered.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioService::class.java),
            audio.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
        service = Robolectric.buildService(MantooqMediaBrowserService::class.java).create().get()
    }

    @After
    fun tearDown() {
        // The shared engine sits in a process-wide cache. Leaving it there would let the next test
        // find a ready engine and skip the loading and warm-up paths.
        FlutterEngineCache.getInstance().remove(MainApplication.ENGINE_ID)
        // The premium answer is static state, so both the cached value and its flag are reset.
        // Otherwise a true answer from one test would unlock playback in the next.
        FlutterEngineMethodChannel.cachedPremiumStatus = null
        FlutterEngineMethodChannel.isPremiumCached = false
    }

    /**
     * Puts the shared engine in the cache before onGetRoot, so the service finds it ready rather
     * than taking the loading path. The engine is returned so a test can reach its Dart side
     * through DartSide.of.
     */
    private fun connectWithCachedEngine(): FlutterEngine {
        val engine = MainApplication.getOrCreateSharedEngine(app)
        service.onGetRoot(androidAuto, 0, null)
        settle()
        return engine
    }

    /**
     * Only the media ids of the children, in browse order, which is what most assertions compare.
     */
    private fun ids(parentId: String) = browse(service, parentId).map { it.mediaId }

    /**
     * A controller on the service's own session, the one Android Auto talks to. audioSession below
     * looks at the AudioService session instead, so comparing the two shows what was forwarded and
     * what was mirrored back.
     */
    private fun session() = MediaControllerCompat(app, service.sessionToken!!)

    private fun audioSession() = MediaControllerCompat(app, audio.sessionToken!!)

    /**
     * Sends the request through the service's session, as the car would.
     */
    private fun play(mediaId: String) {
        session().transportControls.playFromMediaId(mediaId, null)
        settle()
    }

    /**
     * Advances the paused main looper's clock by ms and runs every delayed task that falls due, so
     * polls and timeouts fire without real waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun onlyAndroidAutoAndTheAppMayBrowseAndOnlyAndroidAutoStartsTheEngineSetup() {
        // An unknown caller gets no root. The app itself gets the root without any activity start.
        // Android Auto gets the root plus a MainActivity start flagged android_auto_warmup.
        assertNull(service.onGetRoot("com.example.other", 0, null))
        assertEquals("__ROOT__", service.onGetRoot(app.packageName, 0, null)!!.rootId)
        assertNull(shadowOf(app).nextStartedActivity)

        assertEquals("__ROOT__", service.onGetRoot(androidAuto, 0, null)!!.rootId)
        val warmUp = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, warmUp.component!!.className)
        assertTrue(warmUp.getBooleanExtra("android_auto_warmup", false))
    }

    @Test
    fun withoutAnEngineTheRootLoadsThenAsksToOpenTheAppAfterThreePolls() {
        service.onGetRoot(androidAuto, 0, null)
        val loading = browse(service, "__ROOT__").single()
        assertEquals("loading", loading.mediaId)
        assertTrue(loading.description.title!!.contains("(1/3)"))

        idleFor(7_000)
        assertEquals(listOf("engine_error"), ids("__ROOT__"))
        assertTrue(ids("home").single()!!.startsWith("error_"))

        // As the message asks, the user opens the app on the phone and opens the tab again.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Building MainActivity from the warm-up intent supplies the engine, and the next browse
        // succeeds with no further idling.
        assertEquals("recent_header", ids("home").first())
        assertEquals(TabType.values().map { it.id }, ids("__ROOT__"))
    }

    @Test
    fun aCachedEngineThatRunsNoDartGetsItsTabsAfterFiveProbesAndTheyShowNoBooks() {
        FlutterEngineCache.getInstance().put(MainApplication.ENGINE_ID, FlutterEngine(app))
        service.onGetRoot(androidAuto, 0, null)
        idleFor(15_000)
        assertEquals(listOf("__REFRESH__home", "home_empty"), ids("home"))
    }

    @Test
    fun theWarmUpEngineIsPickedUpByThePollAndTheRootShowsTheFourTabs() {
        // Here the warm-up activity is what creates the engine. Three seconds of polling plus
        // settle let the service pick it up, and the root then lists every TabType in declaration
        // order, with its icon URI, each browsable.
        service.onGetRoot(androidAuto, 0, null)
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idleFor(3_000)
        settle()
        val tabs = browse(service, "__ROOT__")
        assertEquals(TabType.values().map { it.id }, tabs.map { it.mediaId })
        assertEquals(TabType.values().map { it.iconUri }, tabs.map { it.description.iconUri.toString() })
        assertTrue(tabs.all { it.isBrowsable })
    }

    @Test
    fun tabsCategoriesAndChaptersShowTheirRows() {
        connectWithCachedEngine()
        val home = browse(service, "home")
        assertEquals(listOf("recent_header", "recent_book_book-stars", "recent_book_book-garden"), home.map { it.mediaId })
        // The recent header is a label row: it can be neither opened nor played.
        assertFalse(home[0].isBrowsable || home[0].isPlayable)
        assertTrue(home[1].isPlayable)
        assertEquals(listOf("__BOOK__book-garden", "__BOOK__book-rivers"), ids("downloads"))
        // A tab id with the __REFRESH__ prefix returns the same children as the plain tab id.
        assertEquals(ids("downloads"), ids("__REFRESH__downloads"))

        assertEquals(listOf("__CATEGORY__cat-fiction", "__CATEGORY__cat-science", "__CATEGORY__cat-travel"), ids("categories"))
        // A category with subcategories lists those subcategories, while one without lists its
        // books directly. An unknown id yields a single error row rather than an empty list.
        assertEquals(listOf("__SUBCATEGORY__sub-novels", "__SUBCATEGORY__sub-stories"), ids("__CATEGORY__cat-fiction"))
        assertEquals(listOf("__BOOK__book-stars", "__BOOK__book-engineer"), ids("__CATEGORY__cat-science"))
        assertEquals(listOf("__BOOK__book-garden"), ids("__SUBCATEGORY__sub-novels"))
        assertTrue(ids("__CATEGORY__unknown").single()!!.startsWith("error_"))

        val collections = browse(service, "collections")
        assertEquals(
            listOf("__PLAYLISTS_HEADER", "__PLAYLIST__pl-drive", "__PLAYLIST_EMPTY__pl-later", "__ROUTINES_HEADER",
                "__ROUTINE__rt-daily", "__ROUTINE_COMPLETED__rt-week", "__ROUTINE_EMPTY__rt-new"),
            collections.map { it.mediaId }
        )
        // Only pl-drive and rt-daily are playable. Headers, the empty playlist, the completed
        // routine and the empty routine are shown but cannot start playback.
        assertEquals(listOf(false, true, false, false, true, false, false), collections.map { it.isPlayable })

        // Chapters are browsed as __CHAPTERS__ followed by the book's media id. Each chapter id is
        // __CHAPTER__, the book id, an underscore and the zero-based index, and the subtitle
        // carries the chapter length, for example 12:34.
        val chapters = browse(service, "__CHAPTERS____BOOK__book-garden")
        assertEquals(listOf("__CHAPTER__book-garden_0", "__CHAPTER__book-garden_1", "__CHAPTER__book-garden_2"), chapters.map { it.mediaId })
        assertEquals("12:34", chapters[0].description.subtitle)
        assertTrue(chapters.all { it.isPlayable })
    }

    @Test
    fun withoutPremiumPlayingShowsTheSubscriptionMessageAndNothingPlays() {
        connectWithCachedEngine()
        play("__BOOK__book-garden")
        val metadata = session().metadata
        assertEquals("\u0627\u0634\u062a\u0631\u0627\u0643 \u0645\u0637\u0644\u0648\u0628", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session().playbackState.state)
        assertNull(audioSession().metadata)
    }

    @Test
    fun withPremiumBooksChaptersAndCollectionsStartAndEmptyOrCompletedItemsShowMessages() {
        DartSide.of(connectWithCachedEngine()).setHasPremium(true)
        play("__BOOK__book-rivers")
        // The book id reaches AudioService and is mirrored back on the service's session, with
        // that book's chapters as the queue.
        assertEquals("book-rivers", audioSession().metadata.description.mediaId)
        assertEquals("book-rivers", session().metadata.description.mediaId)
        assertEquals(listOf("__CHAPTER__book-rivers_0", "__CHAPTER__book-rivers_1"), session().queue.map { it.description.mediaId })

        play("__CHAPTER__book-garden_1")
        assertEquals("book-garden", audioSession().metadata.description.mediaId)
        // The index at the end of a chapter id becomes the active queue item: the suffix _1 gives
        // item 1.
        assertEquals(1L, audioSession().playbackState.activeQueueItemId)

        // A routine or a playlist plays by resolving to a book: rt-daily gives book-stars and
        // pl-drive gives book-rivers.
        play("__ROUTINE__rt-daily")
        assertEquals("book-stars", audioSession().metadata.description.mediaId)
        play("__PLAYLIST__pl-drive")
        assertEquals("book-rivers", audioSession().metadata.description.mediaId)

        // Items that cannot play put their message into the artist field, while a missing book
        // puts an error into the title.
        play("__ROUTINE_COMPLETED__rt-week")
        assertEquals("\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u0634\u063a\u064a\u0644 \u0631\u0648\u062a\u064a\u0646 \u0645\u0643\u062a\u0645\u0644",
            session().metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        play("__PLAYLIST_EMPTY__pl-later")
        assertEquals("\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u0634\u063a\u064a\u0644 \u0639\u0646\u0635\u0631 \u0644\u0627 \u064a\u062d\u0648\u064a \u0643\u062a\u0628",
            session().metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        play("__BOOK__book-missing")
        assertEquals("\u062e\u0637\u0623 \u0641\u064a \u0627\u0644\u062a\u0634\u063a\u064a\u0644",
            session().metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        // A failed play leaves AudioService on the previous book, so failures never reach the
        // audio side.
        assertEquals("book-rivers", audioSession().metadata.description.mediaId)
    }

    @Test
    fun transportCommandsReachTheAudioServiceAndItsStateIsMirrored() {
        DartSide.of(connectWithCachedEngine()).setHasPremium(true)
        play("__BOOK__book-stars")
        val controls = session().transportControls
        // Settles after every command so each assertion sees the state after it was forwarded and
        // mirrored.
        fun run(command: () -> Unit) = command().also { settle() }

        run { controls.pause() }
        assertEquals(PlaybackStateCompat.STATE_PAUSED, audioSession().playbackState.state)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session().playbackState.state)
        run { controls.seekTo(30_000) }
        run { controls.fastForward() }
        // A seek to 30000 followed by fast-forward lands at 40000, a 10-second step, and rewind
        // comes back to 30000 on the mirrored session.
        assertEquals(40_000L, audioSession().playbackState.position)
        run { controls.rewind() }
        assertEquals(30_000L, session().playbackState.position)
        run { controls.skipToNext() }
        run { controls.skipToQueueItem(3) }
        run { controls.skipToPrevious() }
        // Skipping to item 3 and then to the previous item leaves item 2 active, so queue commands
        // reach AudioService in the order they were sent.
        assertEquals(2L, audioSession().playbackState.activeQueueItemId)
        run { controls.setPlaybackSpeed(1.5f) }
        run { controls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL) }
        run { controls.play() }
        assertEquals(1.5f, audioSession().playbackState.playbackSpeed)
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, audioSession().shuffleMode)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session().playbackState.state)
        run { controls.stop() }
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session().playbackState.state)
        // Stopping keeps the four-chapter queue on the service's session.
        assertEquals(4, session().queue.size)
    }

    @Test
    fun thePremiumCacheKeepsOnlyATrueAnswerUntilRefreshedOrCleared() {
        val dart = DartSide.of(connectWithCachedEngine())
        val answers = mutableListOf<Boolean>()
        service.flutterEngine.hasPremium { answers += it }
        settle()
        dart.setHasPremium(true)
        service.refreshPremiumStatus { answers += it }
        settle()
        dart.setHasPremium(false)
        service.flutterEngine.hasPremium { answers += it }
        settle()
        service.refreshPremiumStatus { answers += it }
        settle()
        assertEquals(listOf(false, true, true, false), answers)

        dart.setHasPremium(true)
        service.flutterEngine.hasPremium { answers += it }
        settle()
        service.clearPremiumStatusCache()
        assertFalse(FlutterEngineMethodChannel.isPremiumCached)
        dart.setHasPremium(false)
        service.flutterEngine.hasPremium { answers += it }
        settle()
        assertEquals(listOf(true, false), answers.drop(4))
    }
}
