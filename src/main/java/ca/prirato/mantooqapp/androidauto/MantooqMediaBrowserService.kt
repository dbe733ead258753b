/*
 * Serves a browsable media tree and a media session to a media browser client, with the content
 * drawn from a Flutter engine taken from FlutterEngineCache and reached through a method-channel
 * wrapper. onGetRoot admits only two client packages, and for the isAndroidAuto client it starts
 * setup. Setup takes the cached engine, or launches the main activity and polls the cache up to
 * three times before marking setup failed. Once the Dart handlers answer, four tab providers are
 * built and any tab loads queued meanwhile are replayed. onLoadChildren routes each parent id to
 * the root menu, a tab provider, a category or collection provider, or the chapter list; each
 * pending load shares a one-shot flag with a ten-second timeout, so its Result is sent once. A
 * connection to the audio service's session mirrors that session's metadata and playback state
 * onto this one and publishes a book's chapters as the queue.
 */
package ca.prirato.mantooqapp.androidauto

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat
import androidx.media.MediaBrowserServiceCompat.Result

import ca.prirato.mantooqapp.MainActivity
import ca.prirato.mantooqapp.MainApplication
import ca.prirato.mantooqapp.androidauto.models.Book
import ca.prirato.mantooqapp.androidauto.models.Chapter
import ca.prirato.mantooqapp.androidauto.models.TabType
import ca.prirato.mantooqapp.androidauto.providers.AndroidAutoTabProvider
import ca.prirato.mantooqapp.androidauto.providers.CategoriesTabProvider
import ca.prirato.mantooqapp.androidauto.providers.CollectionsTabProvider
import ca.prirato.mantooqapp.androidauto.providers.DownloadsTabProvider
import ca.prirato.mantooqapp.androidauto.providers.HomeTabProvider


import io.flutter.embedding.engine.FlutterEngineCache

import kotlin.jvm.internal.Ref

/**
 * Its state lives in plain fields. The flags isFlutterEngineReady and engineInitializationFailed
 * decide every browse answer, and flutterEngine and templateFactory must be set before any member
 * that uses them runs.
 */
class MantooqMediaBrowserService : MediaBrowserServiceCompat() {

    /**
     * Static entry points that take the service as an argument. Each one forwards to a single
     * member, private ones included, so code outside the class can drive the service through them.
     * Most return Any, so Unit and other results share one signature.
     */
    companion object {
        private const val TAG = "MantooqMediaBrowserService"
        /**
         * Class name of the service that connectToAudioService binds to. It is paired with this
         * app's own package name.
         */
        private const val AUDIO_SERVICE_CLASS = "com.ryanheise.audioservice.AudioService"
        /**
         * Tag passed to the MediaSessionCompat built in initializeMediaSession.
         */
        private const val MEDIA_SESSION_TAG = "MantooqMediaSession"

        // Engine steps (ServiceTask)
        @JvmStatic
        fun startEngine(service: MantooqMediaBrowserService): Any = service.initializeService()

        /**
         * Builds the four tab providers and replays queued tab results, the same work the onReady
         * path of handleInitialSetup does.
         */
        @JvmStatic
        fun onEngineReady(service: MantooqMediaBrowserService): Any = service.initializeTabsForAllUsers()

        /**
         * Starts the handler check poll at attempt 1. That poll waits 1 s, 2 s and so on, and it
         * builds the tabs anyway after five failed attempts.
         */
        @JvmStatic
        fun onEngineTimeout(service: MantooqMediaBrowserService): Any = service.scheduleFlutterHandlerVerification()

        /** Root refresh: once the engine is ready, the client reloads the root and sees the tabs. */
        @JvmStatic
        fun notifyRootChanged(service: MantooqMediaBrowserService): Any =
            if (service.isFlutterEngineReady) service.notifyChildrenChanged("__ROOT__") else Unit

        /**
         * Cleans up the engine wrapper only if initializeService or a retry has set it. Otherwise
         * it returns Unit, so calling it before setup does nothing.
         */
        @JvmStatic
        fun stopEngine(service: MantooqMediaBrowserService): Any =
            if (service::flutterEngine.isInitialized) service.flutterEngine.cleanup() else Unit

        // Loads into a browser result (ResultServiceTask, ResultServiceKeyTask)
        @JvmStatic
        fun loadRootItems(result: Result<MutableList<MediaBrowserCompat.MediaItem>>, service: MantooqMediaBrowserService): Any = service.loadRootMenu(result)

        /**
         * Goes through loadTabContent, so the failure, readiness and provider checks apply as for
         * a browse request.
         */
        @JvmStatic
        fun loadCategories(result: Result<MutableList<MediaBrowserCompat.MediaItem>>, service: MantooqMediaBrowserService): Any =
            service.loadTabContent(TabType.CATEGORIES, result)

        /**
         * The composed id goes to loadDynamicContent, which picks its branch from the id's leading
         * prefix.
         */
        @JvmStatic
        fun loadCategoryBooks(result: Result<MutableList<MediaBrowserCompat.MediaItem>>, service: MantooqMediaBrowserService, categoryId: String?): Any =
            service.loadDynamicContent(AndroidAutoTemplateFactory.MEDIA_ID_CATEGORY_PREFIX + categoryId, result)

        /**
         * The composed id reaches the chapter branch of loadDynamicContent only if it starts with
         * that branch's prefix.
         */
        @JvmStatic
        fun loadBookChapters(result: Result<MutableList<MediaBrowserCompat.MediaItem>>, service: MantooqMediaBrowserService, bookId: String?): Any =
            service.loadDynamicContent(AndroidAutoTemplateFactory.MEDIA_ID_CHAPTERS_PARENT_PREFIX + bookId, result)

        // Ready items sent to a browser result (ResultListTask)
        @JvmStatic
        fun sendItems(result: Result<MutableList<MediaBrowserCompat.MediaItem>>, items: List<MediaBrowserCompat.MediaItem>): Any = result.sendResult(items.toMutableList())

        /**
         * sendCategoryItems, sendBookItems and sendSearchItems all forward to sendItems. sendItems
         * copies into a new mutable list because Result takes a MutableList.
         */
        @JvmStatic
        fun sendCategoryItems(result: Result<MutableList<MediaBrowserCompat.MediaItem>>, items: List<MediaBrowserCompat.MediaItem>): Any = sendItems(result, items)

        @JvmStatic
        fun sendBookItems(result: Result<MutableList<MediaBrowserCompat.MediaItem>>, items: List<MediaBrowserCompat.MediaItem>): Any = sendItems(result, items)

        @JvmStatic
        fun sendSearchItems(result: Result<MutableList<MediaBrowserCompat.MediaItem>>, items: List<MediaBrowserCompat.MediaItem>): Any = sendItems(result, items)

        // Pages (ServiceIdTask): the client is told to load the tab again.
        @JvmStatic
        fun loadCategoriesPage(position: Int, service: MantooqMediaBrowserService): Any =
            service.notifyChildrenChanged(TabType.CATEGORIES.id)

        /**
         * As in loadCategoriesPage, the position is not used. The client is told the home tab
         * changed, and its next onLoadChildren asks the provider again.
         */
        @JvmStatic
        fun loadRecentBooksPage(position: Int, service: MantooqMediaBrowserService): Any =
            service.notifyChildrenChanged(TabType.HOME.id)

        // Loaded lists for a parent id (ServiceListHandler, ServiceListKeyTask)
        @JvmStatic
        fun onBooksLoaded(service: MantooqMediaBrowserService, parentId: String, books: List<Book>?): Any =
            service.notifyChildrenChanged(parentId)

        /** Publishes a book's chapters as the session queue, on the main looper. */
        @JvmStatic
        fun onChaptersLoaded(service: MantooqMediaBrowserService, baseGuid: String, chapters: List<Chapter>?): Any =
            service.safePost {
                // A null chapter list is treated as empty. buildChaptersQueue then gives an empty
                // queue that still carries the fixed queue title.
                val (queueItems, queueTitle) = service.buildChaptersQueue(chapters.orEmpty(), baseGuid)
                // The title is set before the queue, so both are in place when the queue change
                // reaches controllers.
                service.mediaSession.setQueueTitle(queueTitle)
                service.mediaSession.setQueue(queueItems)
            }

        /**
         * The items are not kept anywhere. Like updateChildren, this only tells the client to
         * refetch parentId.
         */
        @JvmStatic
        fun storeChildren(service: MantooqMediaBrowserService, parentId: String, items: List<*>?): Any =
            updateChildren(service, parentId, items)

        /**
         * The items are ignored. The client's refetch comes back through onLoadChildren, which
         * rebuilds the list itself.
         */
        @JvmStatic
        fun updateChildren(service: MantooqMediaBrowserService, parentId: String, items: List<*>?): Any =
            service.notifyChildrenChanged(parentId)

        // Actions handed to the service (ServiceRunnable)
        @JvmStatic
        fun runWhenEngineReady(service: MantooqMediaBrowserService, action: () -> Any?) {
            // The action runs at once, on the caller's thread. It is skipped if the service is
            // destroyed or MainApplication.isEngineValid() is false, and any exception it throws
            // is swallowed.
            service.executeIfEngineValid { action.invoke() }
        }

        /**
         * Queued on the main looper. The destroyed and engine-valid checks run when the task runs,
         * not when it is posted.
         */
        @JvmStatic
        fun runOnMainThread(service: MantooqMediaBrowserService, action: () -> Any?) = service.safePost { action.invoke() }

        // Answers (MediaResultCallback) and timeouts (TabLoadTask, ResultTask) of a pending load
        fun onTabLoaded(service: MantooqMediaBrowserService, task: TabLoadTask, hasResult: Ref.BooleanRef, result: Result<MutableList<MediaBrowserCompat.MediaItem>>, items: List<MediaBrowserCompat.MediaItem>) =
            service.deliverItems(task, hasResult, result, items)

        /**
         * Same as onTabLoaded: the timeout is cancelled and the items are sent only if the timeout
         * has not already answered.
         */
        fun onTabChildrenLoaded(service: MantooqMediaBrowserService, task: TabLoadTask, hasResult: Ref.BooleanRef, result: Result<MutableList<MediaBrowserCompat.MediaItem>>, items: List<MediaBrowserCompat.MediaItem>) =
            service.deliverItems(task, hasResult, result, items)

        /**
         * Answer path for loads started by loadDynamicContent. Only the timeout's type differs
         * from the tab variants.
         */
        fun onMediaLoaded(service: MantooqMediaBrowserService, task: ResultTask, hasResult: Ref.BooleanRef, result: Result<MutableList<MediaBrowserCompat.MediaItem>>, items: List<MediaBrowserCompat.MediaItem>) =
            service.deliverItems(task, hasResult, result, items)

        /**
         * Timeout of a tab load. The row it sends is preceded by a refresh entry targeting the tab
         * id, if templateFactory exists; mediaId is not used.
         */
        fun runTabLoadTask(hasResult: Ref.BooleanRef, tab: TabType, service: MantooqMediaBrowserService, result: Result<MutableList<MediaBrowserCompat.MediaItem>>, mediaId: String) =
            service.sendTimeoutOnce(hasResult, result, tab.id)

        fun runTabChildrenTask(hasResult: Ref.BooleanRef, tab: TabType, service: MantooqMediaBrowserService, result: Result<MutableList<MediaBrowserCompat.MediaItem>>, mediaId: String) =
            service.sendTimeoutOnce(hasResult, result, tab.id)

        /**
         * Timeout of a dynamic load. A null refresh target means the timeout row is sent alone,
         * with no refresh entry.
         */
        fun runMediaLoadTask(hasResult: Ref.BooleanRef, mediaId: String, service: MantooqMediaBrowserService, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) =
            service.sendTimeoutOnce(hasResult, result, null)

        /**
         * Identical to runMediaLoadTask; mediaId only travels with the task and is not used here.
         */
        fun runMediaChildrenTask(hasResult: Ref.BooleanRef, mediaId: String, service: MantooqMediaBrowserService, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) =
            service.sendTimeoutOnce(hasResult, result, null)

        /** A media id to the book guid it names (EnumNameIndexLoader mode 0). */
        fun resolveMediaId(mediaId: String, service: MantooqMediaBrowserService): String = service.normalizeBookGuid(mediaId)
    }

    // Core services
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Used only in initializeMediaSession to publish the initial STATE_NONE state with no actions.
     */
    private lateinit var stateBuilder: PlaybackStateCompat.Builder
    /**
     * Set only in initializeService or in a retry of scheduleEngineRetry, once the cache holds an
     * engine. Members reading it before then throw UninitializedPropertyAccessException, which is
     * why callers check isFlutterEngineReady or ::flutterEngine.isInitialized first.
     */
    internal lateinit var flutterEngine: FlutterEngineMethodChannel
    /**
     * Always set right after flutterEngine, because its constructor takes the wrapper. While it is
     * unset, createErrorItem adds no refresh entry.
     */
    internal lateinit var templateFactory: AndroidAutoTemplateFactory

    // AudioService connection
    private var audioServiceBrowser: MediaBrowserCompat? = null
    /**
     * Non-null from onConnected of the audio service browser until the connection fails, is
     * suspended or is disconnected.
     */
    internal var audioServiceController: MediaControllerCompat? = null
    /**
     * At most one instance is kept: registerAudioServiceCallback returns early while this is set,
     * and unregisterAudioServiceCallback clears it.
     */
    private var audioServiceControllerCallback: MediaControllerCompat.Callback? = null

    // Tab providers - all users see all tabs
    private val tabProviders = mutableMapOf<TabType, AndroidAutoTabProvider>()

    // State
    @Volatile private var isServiceDestroyed = false
    /**
     * Set on the first onGetRoot from the isAndroidAuto client, so setup starts only once per
     * service instance. Later retries come through scheduleEngineRetry or onLoadChildren.
     */
    private var isServiceInitialized = false
    /**
     * Becomes true once the wrapper and the template factory are built; nothing in this class sets
     * it back to false.
     */
    private var isFlutterEngineReady = false
    /**
     * Set once scheduleEngineRetry runs out of retries. onLoadChildren clears it again as soon as
     * the cache holds an engine.
     */
    private var engineInitializationFailed = false // Track if engine can't initialize
    /**
     * Ranges from 0 to MAX_ENGINE_RETRIES. The root loading row shows it, e.g. "(2/3)" while the
     * third poll is pending.
     */
    private var engineRetryCount = 0
    private var isWaitingForTabInitialization = false

    // Background processing
    private val mainHandler = Handler(Looper.getMainLooper())

    // Engine retry limits
    private val MAX_ENGINE_RETRIES = 3

    // Results waiting for the tab providers to be created
    private val pendingTabResults = mutableMapOf<TabType, MutableList<MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>>>()

    /**
     * Every detached load, whether tab or dynamic, is answered by its timeout row after 10 000 ms
     * if no answer has come by then.
     */
    private val OPERATION_TIMEOUT_MS = 10000L

    /**
     * Returns true only if the action ran to the end. Returns false if the service is destroyed,
     * if MainApplication.isEngineValid() is false, or if the action threw; the exception is
     * swallowed, so a failing step ends silently.
     */
    private fun executeIfEngineValid(action: () -> Unit): Boolean {
        if (isServiceDestroyed) {
            return false
        }
        if (!MainApplication.isEngineValid()) {
            return false
        }
        return try {
            action()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The guard runs when the task runs, so an engine that becomes invalid after posting still
     * stops the action.
     */
    private fun safePost(action: () -> Unit) {
        mainHandler.post {
            executeIfEngineValid(action)
        }
    }

    /**
     * Same guard after the delay. A re-notify scheduled while no valid engine exists is dropped
     * when it comes due, not retried.
     */
    private fun safePostDelayed(delayMs: Long, action: () -> Unit) {
        mainHandler.postDelayed({
            executeIfEngineValid(action)
        }, delayMs)
    }


    /**
     * Sends a single item pointing to the subscription page
     */
    private fun redirectToSubscriptionPage(result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        val redirectItem = MediaDescriptionCompat.Builder()
            .setMediaId("premium_subscription")
            .setTitle("\u0627\u0634\u062a\u0631\u0627\u0643 \u0645\u0637\u0644\u0648\u0628")
            .setSubtitle("\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0629 \u0645\u062a\u0627\u062d\u0629 \u0644\u0644\u0645\u0633\u062a\u062e\u062f\u0645\u064a\u0646 \u0627\u0644\u0645\u0645\u064a\u0632\u064a\u0646 \u0641\u0642\u0637")
            .build()

        val items = mutableListOf(
            MediaBrowserCompat.MediaItem(
                redirectItem,
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            )
        )

        result.sendResult(items)
    }

    /**
     * Start book playback and show playback errors on the session
     */
    internal fun handleBookPlayback(mediaId: String) {
        // Both requests go out at once. The details feed a provisional now-playing entry via
        // mapToBook; details that mapToBook turns into null leave the session unchanged.
        flutterEngine.getBookDetails(mediaId) { details -> mapToBook(details, mediaId)?.let { setProvisionalNowPlaying(it) } }
        // Whenever playBook invokes this lambda, the session shows a stopped error state with the
        // fixed title. errorCode is ignored, and a null message becomes "Unknown error".
        flutterEngine.playBook(mediaId) { errorCode, errorMessage ->
            showErrorMessage("\u062e\u0637\u0623 \u0641\u064a \u0627\u0644\u062a\u0634\u063a\u064a\u0644", errorMessage ?: "Unknown error")
        }
    }

    internal fun handlePlaylistPlayback(mediaId: String) {
        // The whole media id is passed on; no error is shown on the session for playlists.
        flutterEngine.playPlaylist(mediaId)
    }

    internal fun handleRoutinePlayback(mediaId: String) {
        // Forwards the unchanged media id; like playlists, routines get no error handler here.
        flutterEngine.playRoutine(mediaId)
    }


    /**
     * Show premium message only for restricted book/playlist/routine
     */
    internal fun showPremiumMessageForContent(mediaId: String) {
        // The content type text is chosen by prefix; any id that is neither a playlist nor a
        // routine counts as a book.
        val contentType = when {
            mediaId.startsWith("__PLAYLIST__") -> "\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u062a\u0634\u063a\u064a\u0644"
            mediaId.startsWith("__ROUTINE__") -> "\u0627\u0644\u0631\u0648\u062a\u064a\u0646"
            else -> "\u0627\u0644\u0643\u062a\u0627\u0628"
        }

        val messageTitle = "\u0627\u0634\u062a\u0631\u0627\u0643 \u0645\u0637\u0644\u0648\u0628"
        // The chosen content type is interpolated into the fixed subtitle text.
        val messageSubtitle = "\u062a\u0634\u063a\u064a\u0644 $contentType \u0645\u062a\u0627\u062d \u0644\u0644\u0645\u0633\u062a\u062e\u062f\u0645\u064a\u0646 \u0627\u0644\u0645\u0645\u064a\u0632\u064a\u0646 \u0641\u0642\u0637.\n\u0627\u0634\u062a\u0631\u0643 \u0627\u0644\u0622\u0646 \u0644\u0644\u0627\u0633\u062a\u0645\u062a\u0627\u0639 \u0628\u062c\u0645\u064a\u0639 \u0627\u0644\u0645\u064a\u0632\u0627\u062a."

        val premiumMediaItem = MediaDescriptionCompat.Builder()
            .setMediaId("premium_message_${System.currentTimeMillis()}")
            .setTitle(messageTitle)
            .setSubtitle(messageSubtitle)
            .build()


        // Update metadata
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, messageTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, messageSubtitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "\u0645\u0646\u0637\u0648\u0642 \u0628\u0631\u064a\u0645\u064a\u0648\u0645")
            .build()
        // The message is shown as now-playing metadata, with the title in the title field and the
        // subtitle in the artist field.
        mediaSession.setMetadata(metadata)

        // Update playback state
        val state = PlaybackStateCompat.Builder()
            .setActions(0) // Disable all playback actions
            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
            .build()
        // With actions 0 and STATE_STOPPED at position 0, the client offers no transport controls
        // until new state arrives, for example from the audio service callback.
        mediaSession.setPlaybackState(state)
    }

    /**
     * Idempotent: a second call while a callback exists does nothing. Registration itself goes
     * through the nullable controller.
     */
    private fun registerAudioServiceCallback() {
        if (audioServiceControllerCallback != null) return

        audioServiceControllerCallback = object : MediaControllerCompat.Callback() {
            // Mirrors the audio service's metadata first, then rebuilds the state from that
            // controller's current state. The chapter lookup in buildStateWithChapters then sees
            // the new media id.
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                if (metadata != null) {
                    mediaSession.setMetadata(metadata)
                    audioServiceController?.playbackState?.let {
                        val updatedState = buildStateWithChapters(it, metadata)
                        mediaSession.setPlaybackState(updatedState)
                    }
                }
            }

            // A state change alone also runs the chapter check, using the controller's current
            // metadata, which may be null.
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                if (state != null) {
                    // Merge state + chapters if metadata exists
                    val metadata = audioServiceController?.metadata

                    val updatedState = buildStateWithChapters(state, metadata)
                    mediaSession.setPlaybackState(updatedState)
                }
            }
        }

        // Registers on the controller as it is now; a later controller replacement needs
        // unregister and register again.
        audioServiceController?.registerCallback(audioServiceControllerCallback!!)
    }

    /**
     * Errors from unregistering are swallowed, and the field is reset either way, so the next
     * register call creates a fresh callback.
     */
    private fun unregisterAudioServiceCallback() {
        audioServiceControllerCallback?.let { callback ->
            try {
                audioServiceController?.unregisterCallback(callback)
            } catch (e: Exception) {
            }
        }
        audioServiceControllerCallback = null
    }

    /**
     * The session is built here, before any client binds, so sessionToken is set before onGetRoot
     * is first called.
     */
    override fun onCreate() {
        super.onCreate()
        initializeMediaSession()
    }

    override fun onDestroy() {
        // Set first, so tasks still running from other threads see the service as gone and skip
        // their sends.
        isServiceDestroyed = true
        // Purges every posted task, including load timeouts, root re-notifies, engine retries and
        // deliverItems sends.
        mainHandler.removeCallbacksAndMessages(null)

        // Clear all pending results
        pendingTabResults.clear()

        // Each teardown step has its own try, so a failure in one still lets the later steps and
        // super.onDestroy run.
        try {
            if (::flutterEngine.isInitialized) {
                flutterEngine.cleanup()
            }
        } catch (e: Exception) {
        }

        try {
            disconnectFromAudioService()
        } catch (e: Exception) {
        }

        try {
            if (::mediaSession.isInitialized) {
                mediaSession.release()
            }
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        // Exact string matches. Any other package, including one with the same prefix, is
        // rejected.
        val isAndroidAuto = clientPackageName == "com.google.android.projection.gearhead"
        val isMyApp = clientPackageName == this.packageName

        // Returning null from onGetRoot refuses the connection, so no browse calls follow for that
        // client.
        if (!isAndroidAuto && !isMyApp) {
            return null
        }

        // Only the isAndroidAuto client triggers setup. This app itself can connect without
        // starting it, and then sees loading rows until setup happens.
        if (isAndroidAuto && !isServiceInitialized) {
            isServiceInitialized = true
            initializeService()
        }

        // The root id must match the "__ROOT__" branch of onLoadChildren and the id passed to
        // notifyChildrenChanged for root refreshes.
        return BrowserRoot("__ROOT__", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Once setup has failed, each load (the user's retry after opening the app on the phone)
        // looks for the engine again, starting setup over when it is cached by now.
        if (engineInitializationFailed && FlutterEngineCache.getInstance().get(MainApplication.ENGINE_ID) != null) {
            // Clearing the count before initializeService lets a fresh run of scheduleEngineRetry
            // start again at its first 3 s poll if setup fails once more.
            engineInitializationFailed = false
            engineRetryCount = 0
            initializeService()
        }

        // Handle refresh requests
        if (parentId.startsWith("__REFRESH__")) {
            // For example, "__REFRESH__categories" gives "categories"; an id with no text after
            // the prefix gives an empty string, which falls to the empty answer.
            val actualParentId = parentId.substringAfter("__REFRESH__")
            // Subscribers of the real tab are told to refetch it. This request itself is answered
            // below from the same tab.
            notifyChildrenChanged(actualParentId)
            // Refresh ids skip the per-tab checks of the plain branches below, but loadTabContent
            // repeats the failure and readiness checks itself. Unknown targets get an empty list.
            when (actualParentId) {
                "home" -> loadTabContent(TabType.HOME, result)
                "categories" -> loadTabContent(TabType.CATEGORIES, result)
                "downloads" -> loadTabContent(TabType.DOWNLOADS, result)
                "collections" -> loadTabContent(TabType.COLLECTIONS, result)
                else -> result.sendResult(mutableListOf())
            }
            return
        }

        when (parentId) {
            "__ROOT__" -> loadRootMenu(result)
            "home" -> {
                // Failure is checked before readiness, so after the retries run out the user gets
                // the fixed failure rows with a refresh entry, not the loading rows.
                if (engineInitializationFailed) {
                    result.sendResult(createErrorItem(
                        "\u064a\u0631\u062c\u0649 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648\u0644\u0627\u064b",
                        "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649. \u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.",
                        "home"
                    ))
                } else if (!isFlutterEngineReady) {
                    // Home re-notifies after 1 s, the other tabs after 2 s. No refresh entry
                    // appears unless templateFactory already exists.
                    result.sendResult(createErrorItem("\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644...", "\u064a\u0631\u062c\u0649 \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631", "home"))
                    // The re-notify runs only if MainApplication.isEngineValid() holds by then;
                    // otherwise the client keeps this loading row.
                    scheduleRefreshNotification("home", delay = 1000L)
                } else {
                    loadTabContent(TabType.HOME, result)
                }
            }
            "loading" -> result.sendResult(mutableListOf())
            "categories" -> {
                if (engineInitializationFailed) {
                    result.sendResult(createErrorItem(
                        "\u064a\u0631\u062c\u0649 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648\u0644\u0627\u064b",
                        "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649. \u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.",
                        "categories"
                    ))
                } else if (!isFlutterEngineReady) {
                    result.sendResult(createErrorItem("\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644...", "\u064a\u0631\u062c\u0649 \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631", "categories"))
                    // Same pattern as home, with a 2 s re-notify of the categories id.
                    scheduleRefreshNotification("categories", delay = 2000L)
                } else {
                    loadTabContent(TabType.CATEGORIES, result)
                }
            }
            "downloads" -> {
                if (engineInitializationFailed) {
                    result.sendResult(createErrorItem(
                        "\u064a\u0631\u062c\u0649 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648\u0644\u0627\u064b",
                        "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649. \u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.",
                        "downloads"
                    ))
                } else if (!isFlutterEngineReady) {
                    result.sendResult(createErrorItem("\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644...", "\u064a\u0631\u062c\u0649 \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631", "downloads"))
                    // Same pattern for downloads: loading row, then a guarded re-notify after 2 s.
                    scheduleRefreshNotification("downloads", delay = 2000L)
                } else {
                    loadTabContent(TabType.DOWNLOADS, result)
                }
            }
            "collections" -> {
                if (engineInitializationFailed) {
                    result.sendResult(createErrorItem(
                        "\u064a\u0631\u062c\u0649 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648\u0644\u0627\u064b",
                        "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649. \u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.",
                        "collections"
                    ))
                } else if (!isFlutterEngineReady) {
                    result.sendResult(createErrorItem("\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644...", "\u064a\u0631\u062c\u0649 \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631", "collections"))
                    // Same pattern for collections, with a 2 s re-notify.
                    scheduleRefreshNotification("collections", delay = 2000L)
                } else {
                    loadTabContent(TabType.COLLECTIONS, result)
                }
            }
            else -> when {
                // Order matters below: failure first, then completed routines, then unknown
                // prefixes, and the readiness check only for known prefixes.
                engineInitializationFailed -> result.sendResult(createErrorItem(
                    "\u064a\u0631\u062c\u0649 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648\u0644\u0627\u064b",
                    "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649. \u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629."
                ))
                // A completed routine parent gets the fixed message with no refresh entry,
                // whatever the engine state.
                parentId.startsWith("__ROUTINE_COMPLETED__") -> result.sendResult(createErrorItem(
                    "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0627\u0644\u062a\u0634\u063a\u064a\u0644",
                    "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u0634\u063a\u064a\u0644 \u0631\u0648\u062a\u064a\u0646 \u0645\u0643\u062a\u0645\u0644"
                ))
                // Every parent without one of these three prefixes gets the unavailable row here,
                // so parents starting with "__PLAYLIST__" or "__ROUTINE__" get that row rather
                // than reaching loadDynamicContent.
                !parentId.startsWith("__CATEGORY__") &&
                        !parentId.startsWith("__SUBCATEGORY__") &&
                        !parentId.startsWith("__CHAPTERS__") ->
                    result.sendResult(createErrorItem("\u063a\u064a\u0631 \u0645\u062a\u0648\u0641\u0631", "\u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d"))
                // Known prefixes that arrive before the engine is ready get a loading row, then a
                // guarded re-notify of the same parent after 2 s.
                !isFlutterEngineReady -> {
                    result.sendResult(createErrorItem("\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644...", "\u064a\u0631\u062c\u0649 \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631"))
                    scheduleRefreshNotification(parentId, delay = 2000L)
                }
                else -> loadDynamicContent(parentId, result)
            }
        }
    }

    /**
     * Load root menu
     */
    private fun loadRootMenu(result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // Check if engine initialization failed
        if (engineInitializationFailed) {
            // The failure row is marked browsable, so the client can open it, which leads to
            // onLoadChildren("engine_error").
            val error = MediaDescriptionCompat.Builder()
                .setMediaId("engine_error")
                .setTitle("\u064a\u0631\u062c\u0649 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648\u0644\u0627\u064b")
                .setSubtitle("\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649. \u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.")
                .build()

            // Sent synchronously; nothing is detached on this path.
            result.sendResult(listOf(MediaBrowserCompat.MediaItem(error, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)).toMutableList())
            return
        }

        // All three must hold, because createRootMenu needs templateFactory and the tabs need
        // flutterEngine.
        if (!isFlutterEngineReady || !::flutterEngine.isInitialized || !::templateFactory.isInitialized) {
            // Shows the retry progress once a poll has been scheduled. For example,
            // engineRetryCount 2 with MAX_ENGINE_RETRIES 3 gives "(2/3)"; at 0 the plain loading
            // title is shown.
            val loading = MediaDescriptionCompat.Builder()
                .setMediaId("loading")
                .setTitle(if (engineRetryCount > 0) "\u062c\u0627\u0631\u064d \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629... ($engineRetryCount/$MAX_ENGINE_RETRIES)" else "\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644...")
                .setSubtitle("\u064a\u0631\u062c\u0649 \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631\u060c \u064a\u062a\u0645 \u062a\u0647\u064a\u0626\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642")
                .build()

            // The loading row is browsable and its id "loading" is answered with an empty list by
            // onLoadChildren.
            result.sendResult(listOf(MediaBrowserCompat.MediaItem(loading, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)).toMutableList())

            // Schedule root refresh after 1 second
            safePostDelayed(1000L) { notifyRootChanged(this) }
            // The scheduled re-notify fires only while the engine is valid, and notifyRootChanged
            // does nothing until isFlutterEngineReady. Until then, the root notify that
            // scheduleEngineRetry sends on success or failure is what refreshes the client.
            return
        }

        // Engine is ready - show all tabs
        val rootMenuItems = templateFactory.createRootMenu()
        // Every root entry is marked browsable, whatever ids createRootMenu gives.
        val mediaItems = rootMenuItems.map {
            MediaBrowserCompat.MediaItem(it, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        }
        result.sendResult(mediaItems.toMutableList())
    }

    /**
     * Answers one tab. It sends failure or loading rows, parks the result until the providers
     * exist, or asks the provider and races the answer against a 10 s timeout.
     */
    private fun loadTabContent(
        tabType: TabType,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        val tabId = tabType.id

        // Engine initialization failed
        if (engineInitializationFailed) {
            // The failure rows carry the tab id as refresh target, so a refresh entry precedes
            // them once templateFactory exists.
            result.sendResult(createErrorItem(
                "\u064a\u0631\u062c\u0649 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648\u0644\u0627\u064b",
                "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649. \u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.",
                tabId
            ))
            return
        }

        if (!isFlutterEngineReady) {
            result.sendResult(createErrorItem("\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644...", "\u064a\u0631\u062c\u0649 \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631", tabId))
            // The re-notify id comes from the enum name in lower case, e.g. HOME gives "home",
            // while the refresh entry above uses tabType.id.
            scheduleRefreshNotification(tabType.name.lowercase(), delay = 1000L)
            return
        }

        // Check if provider is ready
        val provider = tabProviders[tabType]

        // The engine is ready but the providers are not built yet, which happens while
        // handleInitialSetup is waiting for the Dart handlers.
        if (provider == null) {
            // Keep the result until the tab providers are created
            result.detach()

            // Several requests for the same tab queue up in arrival order;
            // initializeTabsForAllUsers replays them all.
            pendingTabResults.getOrPut(tabType) { mutableListOf() }.add(result)

            if (!isWaitingForTabInitialization) {
                isWaitingForTabInitialization = true
            }

            return
        }

        // Provider exists - detach and use it
        result.detach()

        // The timeout and the provider callback can both fire. The shared hasResult flag lets only
        // the first of them send, because a Result accepts one sendResult call.
        val hasResult = Ref.BooleanRef()
        // Same task as in loadTabContentNow except for the trailing argument, which is 0 here and
        // 1 there.
        val timeout = TabLoadTask(hasResult, tabType, this, result, tabId, 0)
        // Posted before the provider call, so even a provider that never calls back leads to the
        // timeout row after 10 s.
        mainHandler.postDelayed(timeout, OPERATION_TIMEOUT_MS)

        // Items are converted before the callback object sees them, so an empty answer becomes the
        // no-content message row.
        provider.loadContent { mediaDescriptions ->
            MediaResultCallback(this, timeout, hasResult, result, 0).invoke(toMediaItems(mediaDescriptions))
        }
    }

    /**
     * Turns rows into browser items. An empty provider list gives a message item without a
     * refresh entry.
     */
    private fun toMediaItems(mediaDescriptions: List<MediaDescriptionCompat>?): MutableList<MediaBrowserCompat.MediaItem> {
        // Returns a list with one row carrying flag 0, and no refresh entry, for both null and
        // empty input.
        return if (mediaDescriptions.isNullOrEmpty()) {
            createErrorItem("\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u062d\u062a\u0648\u0649", "\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0646\u0627\u0635\u0631 \u0645\u062a\u0627\u062d\u0629")
        } else {
            mediaDescriptions.map { desc ->
                val itemType = when {
                    // Every description must carry a media id: the !! throws otherwise. Playable
                    // wins over browsable, and ids that isClickableMediaItem rejects get flag 0,
                    // so they can be neither opened nor played.
                    templateFactory.isPlayableItem(desc.mediaId!!) ->
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                    isClickableMediaItem(desc.mediaId!!) ->
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                    else -> 0
                }
                MediaBrowserCompat.MediaItem(desc, itemType)
            }.toMutableList()
        }
    }

    /**
     * Replays a result that loadTabContent parked; that result was already detached there, so it
     * is not detached again here.
     */
    private fun loadTabContentNow(
        tabType: TabType,
        provider: AndroidAutoTabProvider,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        val tabId = tabType.id

        val hasResult = Ref.BooleanRef()
        val timeout = TabLoadTask(hasResult, tabType, this, result, tabId, 1)
        // Same 10 s race as in loadTabContent; this load has its own hasResult flag.
        mainHandler.postDelayed(timeout, OPERATION_TIMEOUT_MS)

        provider.loadContent { mediaDescriptions ->
            MediaResultCallback(this, timeout, hasResult, result, 1).invoke(toMediaItems(mediaDescriptions))
        }
    }

    /**
     * Initial service setup
     */
    private fun initializeService() {
        // Fast path: if the main app already created and cached the engine, setup finishes here
        // without any retry.
        val cachedEngine = FlutterEngineCache.getInstance().get(MainApplication.ENGINE_ID)
        if (cachedEngine != null) {
            try {
                // The wrapper comes first because the template factory takes it as an argument.
                flutterEngine = FlutterEngineMethodChannel(this, cachedEngine)
                templateFactory = AndroidAutoTemplateFactory(this, flutterEngine)
                // Flags and counter are reset together, so a later retry or failure starts from a
                // clean state.
                isFlutterEngineReady = true
                engineInitializationFailed = false
                engineRetryCount = 0
                // Connecting to the audio service and checking the Dart handlers both begin only
                // after the wrapper exists.
                connectToAudioService()
                handleInitialSetup()
                return
            } catch (e: Exception) {
            }
        }
        // Reached when the cache has no engine or building the wrapper threw. It launches the main
        // activity, then polls the cache.
        launchMainActivityForWarmup()

        // Schedule retry after activity launches
        scheduleEngineRetry()
    }

    /**
     * Polls the cache for the engine. With MAX_ENGINE_RETRIES 3, the polls come after 3 s, 2 s and
     * 2 s; after the third miss the next call marks setup failed, about 7 s after the first.
     */
    private fun scheduleEngineRetry() {
        if (engineRetryCount >= MAX_ENGINE_RETRIES) {
            engineInitializationFailed = true
            // The client refetches the root and now gets the failure row from loadRootMenu.
            notifyChildrenChanged("__ROOT__")
            return
        }

        // Incremented before the delay is chosen, so the first poll uses the 3000 ms case.
        engineRetryCount++

        val delay = when (engineRetryCount) {
            1 -> 3000L
            2 -> 2000L
            3 -> 2000L
            else -> 3000L
        }

        // A plain post: the engine-valid guard of safePostDelayed would drop every poll while no
        // engine exists, so setup would never be marked failed. onDestroy purges the handler.
        mainHandler.postDelayed({
            // A poll that finds the engine already ready, or setup already failed, does nothing
            // and stops the chain.
            if (!isFlutterEngineReady && !engineInitializationFailed) {

                try {
                    val cachedEngine = FlutterEngineCache.getInstance().get(MainApplication.ENGINE_ID)
                    if (cachedEngine != null) {
                        // Same setup steps as initializeService, followed by a root notify,
                        // because the client may be showing the loading row.
                        flutterEngine = FlutterEngineMethodChannel(this, cachedEngine)
                        templateFactory = AndroidAutoTemplateFactory(this, flutterEngine)
                        isFlutterEngineReady = true
                        engineInitializationFailed = false
                        engineRetryCount = 0

                        connectToAudioService()
                        handleInitialSetup()

                        // Notify UI that engine is now ready
                        notifyChildrenChanged("__ROOT__")
                    } else {
                        // Cache still empty: schedule the next poll, or mark failure once the
                        // count is used up.
                        scheduleEngineRetry()
                    }
                } catch (e: Exception) {
                    // A throwing wrapper or factory constructor counts as one more missed poll.
                    scheduleEngineRetry()
                }
            }
        }, delay)
    }

    private fun launchMainActivityForWarmup() {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context.
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The activity receives a boolean extra; the polls in scheduleEngineRetry then
                // look for the engine in the cache.
                putExtra("android_auto_warmup", true)
            }
            // Any failure to start the activity is swallowed; the polls still run and end in the
            // failure state if no engine appears.
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    private fun handleInitialSetup() {
        // Either builds the tabs at once or starts the backing-off verification poll in
        // scheduleFlutterHandlerVerification.
        flutterEngine.verifyFlutterHandlersReady(
            onReady = {
                initializeTabsForAllUsers()
            },
            onNotReady = {
                scheduleFlutterHandlerVerification()
            }
        )
    }

    /**
     * May run more than once, from onReady, from the verification fallback or through
     * onEngineReady, so the map is rebuilt each time.
     */
    private fun initializeTabsForAllUsers() {
        try {
            // Clearing first means a repeat call replaces the providers rather than keeping old
            // ones.
            tabProviders.clear()

            // Create all 4 tabs - users see all tabs
            tabProviders[TabType.HOME] = HomeTabProvider(flutterEngine, templateFactory)
            tabProviders[TabType.DOWNLOADS] = DownloadsTabProvider(flutterEngine, templateFactory)
            tabProviders[TabType.CATEGORIES] = CategoriesTabProvider(flutterEngine, templateFactory)
            tabProviders[TabType.COLLECTIONS] = CollectionsTabProvider(flutterEngine, templateFactory)


            // Process pending results
            isWaitingForTabInitialization = false
            // For example, two parked home requests and one parked categories request give 3.
            val totalPending = pendingTabResults.values.sumOf { it.size }


            if (totalPending > 0) {
                // Each parked result is answered through loadTabContentNow with its own 10 s
                // timeout. A tab type without a provider is skipped, and its results are dropped
                // by the clear below.
                pendingTabResults.forEach { (tabType, pendingResults) ->
                    val provider = tabProviders[tabType]
                    if (provider != null) {
                        pendingResults.forEach { pending ->
                            loadTabContentNow(tabType, provider, pending)
                        }
                    }
                }

                // Cleared after the replay, so a parked result is never replayed twice.
                pendingTabResults.clear()
            }

            // Notify that root is available
            notifyChildrenChanged("__ROOT__")

        } catch (e: Exception) {
        }
    }

    /**
     * The delay grows with the attempt: attempts 1 to 5 wait 1, 2, 3, 4 and 5 s, about 15 s in
     * all. A sixth call builds the tabs without a confirmed answer from the handlers.
     */
    private fun scheduleFlutterHandlerVerification(attemptNumber: Int = 1) {
        val delay = attemptNumber * 1000L
        if (attemptNumber > 5) {
            initializeTabsForAllUsers()
            return
        }

        // A plain post, as in scheduleEngineRetry: the engine-valid guard would drop the attempts
        // while the engine runs no Dart, and the tabs would never be created.
        mainHandler.postDelayed({
            // Needs flutterEngine set; every caller runs only after initializeService or a retry
            // has built it.
            flutterEngine.verifyFlutterHandlersReady(
                onReady = { initializeTabsForAllUsers() },
                onNotReady = { scheduleFlutterHandlerVerification(attemptNumber + 1) }
            )
        }, delay)
    }

    /**
     * Answers parents below the tabs: the chapter list of a book, or the children a category or
     * collection provider returns.
     */
    private fun loadDynamicContent(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // For example, "__CHAPTERS__abc:2" yields "abc:2", which normalizeBookGuid reduces to
        // "abc" when extractBookGuid gives null.
        if (parentId.startsWith("__CHAPTERS__")) {
            val mediaId = normalizeBookGuid(parentId.substringAfter("__CHAPTERS__"))
            result.detach()
            val hasResult = Ref.BooleanRef()
            // Same race as the tab loads. The trailing argument is 0 here and 1 for the provider
            // branch.
            val timeout = ResultTask(hasResult, parentId, this, result, 0)
            mainHandler.postDelayed(timeout, OPERATION_TIMEOUT_MS)

            // An empty chapter list gives the no-chapters message row. Otherwise the factory's
            // chapter rows are flagged by toMediaItems.
            flutterEngine.getBookChapters(mediaId) { chapters ->
                val items = if (chapters.isEmpty()) {
                    createErrorItem("\u0644\u0627 \u062a\u0648\u062c\u062f \u0641\u0635\u0648\u0644", "\u0644\u0627 \u062a\u0648\u062c\u062f \u0641\u0635\u0648\u0644 \u0645\u062a\u0627\u062d\u0629")
                } else {
                    toMediaItems(templateFactory.createChapterItems(chapters, mediaId))
                }

                MediaResultCallback(this, timeout, hasResult, result, 2).invoke(items)
            }
            return
        }

        // Categories and subcategories go to the categories provider, playlists and routines to
        // the collections provider. The map is empty until initializeTabsForAllUsers runs.
        val provider = when {
            parentId.startsWith("__CATEGORY__") -> tabProviders[TabType.CATEGORIES]
            parentId.startsWith("__SUBCATEGORY__") -> tabProviders[TabType.CATEGORIES]
            parentId.startsWith("__PLAYLIST__") -> tabProviders[TabType.COLLECTIONS]
            parentId.startsWith("__ROUTINE__") -> tabProviders[TabType.COLLECTIONS]
            else -> null
        }

        // Unmatched prefix or providers not built yet: the unavailable row is sent synchronously,
        // without detaching and without a refresh entry.
        if (provider == null) {
            result.sendResult(createErrorItem("\u063a\u064a\u0631 \u0645\u062a\u0648\u0641\u0631", "\u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d"))
            return
        }

        result.detach()
        val hasResult = Ref.BooleanRef()
        val timeout = ResultTask(hasResult, parentId, this, result, 1)
        mainHandler.postDelayed(timeout, OPERATION_TIMEOUT_MS)

        // Unlike toMediaItems, every non-playable row is browsable here, including ids ending in
        // "_header" or "_empty", and each description must have a media id.
        provider.onMediaItemSelected(parentId) { descriptions ->
            val items = if (!descriptions.isNullOrEmpty()) {
                descriptions.map { desc ->
                    val itemType = if (templateFactory.isPlayableItem(desc.mediaId!!)) {
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                    } else {
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                    }
                    MediaBrowserCompat.MediaItem(desc, itemType)
                }.toMutableList()
            } else {
                createErrorItem("\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u062d\u062a\u0648\u0649", "\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0646\u0627\u0635\u0631 \u0645\u062a\u0627\u062d\u0629")
            }

            MediaResultCallback(this, timeout, hasResult, result, 2).invoke(items)
        }
    }

    /**
     * The timeout of a pending load. It sends the timeout row unless the answer came first, and
     * sets the shared flag so that an answer that comes later is dropped. Like the answer, it is
     * sent while the engine runs no Dart too, so the client is never left waiting.
     */
    private fun sendTimeoutOnce(
        hasResult: Ref.BooleanRef,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
        refreshTarget: String?
    ) {
        // The flag is tested and set before sending, so whichever of the timeout and the answer
        // runs second sends nothing.
        if (!hasResult.element) {
            hasResult.element = true
            if (!isServiceDestroyed) {
                // With a null refresh target the timeout row is sent alone; with a tab id, a
                // refresh entry precedes it if templateFactory exists.
                result.sendResult(createErrorItem("\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u0645\u0647\u0644\u0629", "\u0627\u0631\u062c\u0639 \u0648\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629", refreshTarget))
            }
        }
    }

    /**
     * The answer of a pending load. It cancels the timeout and, unless the timeout came first,
     * sends the items from the main looper; they are dropped if the service has been destroyed.
     */
    private fun deliverItems(
        timeout: Runnable,
        hasResult: Ref.BooleanRef,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
        items: List<MediaBrowserCompat.MediaItem>
    ) {
        // Cancelling first stops a timeout that has not run yet. If it has already run, the flag
        // is true and these items are dropped.
        mainHandler.removeCallbacks(timeout)
        if (!hasResult.element) {
            hasResult.element = true
            // The send is queued on the main looper, and onDestroy's purge of the handler removes
            // it if the service ends first.
            mainHandler.post { result.sendResult(items.toMutableList()) }
        }
    }

    /**
     * Builds an error entry, preceded by a refresh item when a refresh target is given
     */
    private fun createErrorItem(
        title: String,
        subtitle: String,
        refreshTarget: String? = null
    ): MutableList<MediaBrowserCompat.MediaItem> {
        // Rows come in a fixed order: the optional refresh entry first, then the message row.
        val items = mutableListOf<MediaBrowserCompat.MediaItem>()
        // Before setup, templateFactory is unset. For example, onLoadChildren("home") while
        // loading then sends only the message row, with no refresh entry.
        if (refreshTarget != null && ::templateFactory.isInitialized) {
            val refreshItem = templateFactory.createRefreshItem(refreshTarget)
            items.add(MediaBrowserCompat.MediaItem(refreshItem, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))
        }
        val errorItem = MediaDescriptionCompat.Builder()
            .setMediaId("error_${System.currentTimeMillis()}")
            .setTitle(title)
            .setSubtitle(subtitle)
            .build()
        // Flag 0 makes the message row neither browsable nor playable.
        items.add(MediaBrowserCompat.MediaItem(errorItem, 0))
        return items
    }

    /**
     * Tells the client to refetch parentId after delay ms, but only if the engine is valid at that
     * moment.
     */
    private fun scheduleRefreshNotification(parentId: String, delay: Long) {
        safePostDelayed(delay) {
            notifyChildrenChanged(parentId)
        }
    }

    /**
     * Case-sensitive suffix tests: "x_header", "x_HEADER" and "x_empty" are rejected, but
     * "x_Header" stays clickable.
     */
    private fun isClickableMediaItem(mediaId: String): Boolean {
        // Header and empty items are not clickable
        return !mediaId.endsWith("_header") &&
                !mediaId.endsWith("_HEADER") &&
                !mediaId.endsWith("_empty")
    }

    /**
     * For example, when extractBookGuid gives null, "recent_book_abc:3" becomes "abc:3" and then
     * "abc". An id without that prefix is kept whole by substringAfter, so "abc:3" also gives
     * "abc".
     */
    private fun normalizeBookGuid(mediaId: String): String {
        // The factory's parsing is tried first; the prefix strip is only the fallback.
        val baseGuid = templateFactory.extractBookGuid(mediaId) ?: mediaId.substringAfter("recent_book_")
        val colonIndex = baseGuid.indexOf(':')
        // Everything from the first colon on is cut, so a guid with no colon is returned
        // unchanged.
        return if (colonIndex != -1) baseGuid.substring(0, colonIndex) else baseGuid
    }

    /**
     * Shows the book as connecting and loads its chapters into the queue
     */
    private fun setProvisionalNowPlaying(book: Book) {
        // Everything is inside one try, so a failure at any step leaves the session as far as it
        // got.
        try {
            // The book's guid is normalized here so the chapter ids built later match the ones
            // buildStateWithChapters compares.
            val baseGuid = normalizeBookGuid(book.guid)
            val metadata = templateFactory.createNowPlayingMetadata(book)
            mediaSession.setMetadata(metadata)
            val state = PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_CONNECTING, 0, 1.0f)
                .setActions(0)
                .build()
            // STATE_CONNECTING with no actions holds until the audio service's own state arrives
            // through the registered callback.
            mediaSession.setPlaybackState(state)
            // The chapters are requested on their own; onChaptersLoaded posts the queue update to
            // the main looper.
            flutterEngine.getBookChapters(baseGuid) { chapters -> onChaptersLoaded(this, baseGuid, chapters) }
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the fixed completed-routine message as metadata and stops the session state with no
     * actions.
     */
    internal fun showCompletedRoutineMessage() {
        val message = "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0627\u0644\u062a\u0634\u063a\u064a\u0644"
        val subtitle = "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u0634\u063a\u064a\u0644 \u0631\u0648\u062a\u064a\u0646 \u0645\u0643\u062a\u0645\u0644"
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, message)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "\u0627\u0644\u0631\u0648\u062a\u064a\u0646\u0627\u062a")
            .build()
        // The album field carries a fixed label, separate from the title and subtitle texts.
        mediaSession.setMetadata(metadata)
        val state = PlaybackStateCompat.Builder()
            .setActions(0)
            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
            .build()
        mediaSession.setPlaybackState(state)
    }

    /**
     * Same shape as showCompletedRoutineMessage, with the fixed empty-item texts.
     */
    internal fun showEmptyItemMessage() {
        val message = "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0627\u0644\u062a\u0634\u063a\u064a\u0644"
        val subtitle = "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u0634\u063a\u064a\u0644 \u0639\u0646\u0635\u0631 \u0644\u0627 \u064a\u062d\u0648\u064a \u0643\u062a\u0628"
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, message)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "\u0627\u0644\u0645\u062d\u062a\u0648\u0649")
            .build()
        mediaSession.setMetadata(metadata)
        val state = PlaybackStateCompat.Builder()
            .setActions(0)
            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
            .build()
        mediaSession.setPlaybackState(state)
    }

    /**
     * Shared by the playback error paths: the caller's title and message go into the title and
     * artist fields, and the state is stopped with no actions.
     */
    internal fun showErrorMessage(title: String, message: String) {
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, message)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "\u0645\u0646\u0637\u0648\u0642")
            .build()
        mediaSession.setMetadata(metadata)
        val state = PlaybackStateCompat.Builder()
            .setActions(0)
            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
            .build()
        mediaSession.setPlaybackState(state)
    }

    private fun initializeMediaSession() {
        // The session's callback is a MantooqMediaSessionCallback bound to this service. The
        // initial state is STATE_NONE with no actions.
        mediaSession = MediaSessionCompat(this, MEDIA_SESSION_TAG).apply {
            setCallback(MantooqMediaSessionCallback(this@MantooqMediaBrowserService))
            stateBuilder = PlaybackStateCompat.Builder()
                .setActions(0)
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1.0f)
            setPlaybackState(stateBuilder.build())
            // The session is made active right away, before any content or engine exists.
            this.isActive = true
        }
        // Hands the session token to MediaBrowserServiceCompat, which passes it to clients that
        // connect.
        sessionToken = mediaSession.sessionToken
    }

    /**
     * One-time copy of the audio service's current metadata and state, taken on connect before the
     * change callback is registered.
     */
    private fun applyInitialSyncFromAudioService() {
        val controller = audioServiceController ?: return
        val metadata = controller.metadata
        metadata?.let { mediaSession.setMetadata(it) }

        // With no playback state yet, only the metadata is copied.
        val state = controller.playbackState ?: return
        val updatedState = buildStateWithChapters(state, controller.metadata)
        mediaSession.setPlaybackState(updatedState)
    }

    /**
     * Binds to the audio service inside this app's own package and keeps a controller on its
     * session.
     */
    private fun connectToAudioService() {
        try {
            // The component is this app's package name plus the fixed audio service class.
            val componentName = ComponentName(packageName, AUDIO_SERVICE_CLASS)
            audioServiceBrowser = MediaBrowserCompat(
                this,
                componentName,
                object : MediaBrowserCompat.ConnectionCallback() {
                    // The order matters: the controller first, then the initial sync that reads
                    // it, then the callback for later changes.
                    override fun onConnected() {
                        try {
                            val token = audioServiceBrowser?.sessionToken
                            // Without a session token no controller is made, and nothing is
                            // mirrored.
                            if (token != null) {
                                audioServiceController = MediaControllerCompat(this@MantooqMediaBrowserService, token)
                                applyInitialSyncFromAudioService()
                                registerAudioServiceCallback()
                            }
                        } catch (e: Exception) {
                        }
                    }

                    // The callback is dropped before the controller, so no change arrives through
                    // a controller that is going away.
                    override fun onConnectionFailed() {
                        unregisterAudioServiceCallback()
                        audioServiceController = null
                    }

                    // A suspended connection is handled like a failed one; nothing here
                    // reconnects.
                    override fun onConnectionSuspended() {
                        unregisterAudioServiceCallback()
                        audioServiceController = null
                    }
                },
                null
            )
            // connect() returns at once; the outcome arrives in the connection callbacks above.
            audioServiceBrowser?.connect()
        } catch (e: Exception) {
        }
    }

    /**
     * Called from onDestroy. Unregisters, drops the controller and closes the browser, with any
     * error swallowed.
     */
    private fun disconnectFromAudioService() {
        try {
            unregisterAudioServiceCallback()
            audioServiceController = null
            audioServiceBrowser?.disconnect()
            audioServiceBrowser = null
        } catch (e: Exception) {
        }
    }

    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            if (isFlutterEngineReady) {
                flutterEngine.resume { success, errorCode, errorMessage ->
                    safePost {
                        if (!success && errorMessage != null) {
                            showErrorMessage("\u0641\u0634\u0644 \u0641\u064a \u0627\u0644\u062a\u0634\u063a\u064a\u0644", errorMessage)
                        }
                    }
                }
            }
        }

        override fun onPause() {
            if (isFlutterEngineReady) {
                flutterEngine.pause { _, _, _ -> }
            }
        }

        override fun onSkipToNext() {
            if (isFlutterEngineReady) {
                flutterEngine.skipToNext { _, _, _ -> }
            }
        }

        override fun onSkipToPrevious() {
            if (isFlutterEngineReady) {
                flutterEngine.skipToPrevious { _, _, _ -> }
            }
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            if (mediaId == null || !isFlutterEngineReady) return

            if (mediaId.contains("_empty")) {
                showEmptyItemMessage()
                return
            }

            when {
                mediaId.startsWith("__ROUTINE__") -> {
                    if (mediaId.contains("_completed")) {
                        showCompletedRoutineMessage()
                    } else {
                        handleRoutinePlayback(mediaId)
                    }
                }
                mediaId.startsWith("__PLAYLIST__") -> {
                    if (mediaId.contains("_empty")) {
                        showEmptyItemMessage()
                    } else {
                        handlePlaylistPlayback(mediaId)
                    }
                }
                else -> handleBookPlayback(mediaId)
            }
        }

        override fun onSetPlaybackSpeed(speed: Float) {
            if (isFlutterEngineReady) {
                flutterEngine.setPlaybackSpeed(speed) { _, _, _ -> }
            }
        }

        override fun onSetShuffleMode(shuffleMode: Int) {
            val isShuffleOn = shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL
            if (isFlutterEngineReady) {
                flutterEngine.setShuffleMode(isShuffleOn) { _, _, _ -> }
            }
        }

        override fun onSeekTo(pos: Long) {
            if (isFlutterEngineReady) {
                flutterEngine.seekTo(pos) { _, _, _ -> }
            }
        }

        override fun onSkipToQueueItem(id: Long) {
            if (isFlutterEngineReady) {
                flutterEngine.skipToQueueItem(id.toInt()) { _, _, _ -> }
            }
        }
    }

    /**
     * Always returns the template state built from the base state's fields with an empty last
     * argument. Its other effect is to request the book's chapters when the session queue does not
     * already belong to that book.
     */
    private fun buildStateWithChapters(
        baseState: PlaybackStateCompat,
        metadata: MediaMetadataCompat?
    ): PlaybackStateCompat {
        val currentState = baseState.state
        val currentPosition = baseState.position
        val currentSpeed = baseState.playbackSpeed
        // The audio service's actions are kept, so the client offers the same controls that
        // service allows.
        val currentActions = baseState.actions // copy existing actions instead of 0

        val mediaId = metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        // No media id means no book to match, so no chapter request is made.
        if (mediaId.isNullOrEmpty()) {
            return templateFactory.createPlaybackState(
                currentState,
                currentPosition,
                currentSpeed,
                currentActions, // keep actions
                emptyList()
            )
        }

        val baseGuid = normalizeBookGuid(mediaId)
        // Reads this service's own session queue through its controller, as onChaptersLoaded last
        // set it.
        val existingQueue = mediaSession.controller.queue

        if (!existingQueue.isNullOrEmpty()) {
            val firstQueueId = existingQueue.firstOrNull()?.description?.mediaId
            // For example, "__CHAPTER__abc_def_3" splits into [abc, def, 3], and dropping the last
            // part gives "abc_def". Guids containing underscores therefore still match the id
            // format of buildChaptersQueue.
            val idParts = if (firstQueueId?.startsWith("__CHAPTER__") == true) {
                firstQueueId.substringAfter("__CHAPTER__").split("_")
            } else null
            // An id with fewer than two parts, or without the chapter prefix, gives null, which
            // never equals a guid, so the chapters are requested again.
            val firstGuid = if (idParts != null && idParts.size >= 2) {
                idParts.dropLast(1).joinToString("_")
            } else null

            // Only the first queue item is checked; a match means this book's chapters are already
            // the queue.
            if (firstGuid == baseGuid) {
                // The chapters queue of this book is already set
                return templateFactory.createPlaybackState(
                    currentState,
                    currentPosition,
                    currentSpeed,
                    currentActions,
                    emptyList()
                )
            }
        }

        // Load the chapters and publish them as the session queue
        flutterEngine.getBookChapters(baseGuid) { chapters -> onChaptersLoaded(this, baseGuid, chapters) }

        // Each metadata or state change for a book whose queue is not set yet issues one more
        // getBookChapters request, until onChaptersLoaded publishes the queue.
        return templateFactory.createPlaybackState(
            currentState,
            currentPosition,
            currentSpeed,
            currentActions,
            emptyList()
        )
    }


    /**
     * Build queue items for chapters
     */
    private fun buildChaptersQueue(
        chapters: List<Chapter>,
        bookGuid: String
    ): Pair<List<MediaSessionCompat.QueueItem>, String> {
        // An empty list still gets the fixed queue title, so the title is updated even when the
        // queue is cleared.
        if (chapters.isEmpty()) {
            return emptyList<MediaSessionCompat.QueueItem>() to "\u0627\u0644\u0641\u0635\u0648\u0644"
        }

        // Ids follow the form "__CHAPTER__<guid>_<index>", which buildStateWithChapters parses
        // back, with indexes counted from 0.
        val items = chapters.mapIndexed { index, chapter ->
            val mediaId = "__CHAPTER__${bookGuid}_${index}"
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(chapter.name)
                .setSubtitle("${chapter.duration / 60}:${String.format("%02d", chapter.duration % 60)}")
                .build()

            // The queue item id equals the chapter index, the value a skip-to-queue-item call
            // hands on.
            MediaSessionCompat.QueueItem(description, index.toLong())
        }

        val queueTitle = "\u0627\u0644\u0641\u0635\u0648\u0644"
        return items to queueTitle
    }

    /**
     * Requires flutterEngine to be set; calling it before setup throws
     * UninitializedPropertyAccessException.
     */
    fun refreshPremiumStatus(callback: (Boolean) -> Unit) {
        flutterEngine.refreshPremiumStatus(callback)
    }

    /**
     * Clear premium cache
     */
    fun clearPremiumStatusCache() {
        // Same precondition as refreshPremiumStatus: it forwards to the engine wrapper, which must
        // already exist.
        flutterEngine.clearPremiumStatusCache()
    }
}
