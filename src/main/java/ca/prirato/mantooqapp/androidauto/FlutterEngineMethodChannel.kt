/*
 * Connects an Android Auto layer to a running Flutter engine: requests go out over MethodChannels
 * and replies become Book, Category, Playlist, Routine and Chapter models. Many calls first check
 * that the engine is attached and send through ensureMainThread. List replies are unwrapped by
 * parseListResponse or read directly, and malformed items are dropped one by one. Book lists then
 * pass through processBookImages, which loads cover bitmaps with Glide into a shared LruCache.
 * Retries run as delayed coroutines in one scope, which cleanup cancels, and the readiness flag
 * and static premium cache are state that many calls share.
 */
package ca.prirato.mantooqapp.androidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Looper
import android.util.Log
import android.util.LruCache

import ca.prirato.mantooqapp.MainApplication
import ca.prirato.mantooqapp.androidauto.models.Book
import ca.prirato.mantooqapp.androidauto.models.Category
import ca.prirato.mantooqapp.androidauto.models.Chapter
import ca.prirato.mantooqapp.androidauto.models.Playlist
import ca.prirato.mantooqapp.androidauto.models.Routine
import ca.prirato.mantooqapp.androidauto.models.SubCategory

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel


import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Holds one FlutterEngine and a Context, used for Glide and for decoding resources. Each request
 * builds a fresh MethodChannel on the engine's binary messenger, so the instance keeps no channel
 * objects. Its own state is only the coroutine scope, the image cache and the readiness flag.
 */
class FlutterEngineMethodChannel(
    private val context: Context,
    private val flutterEngine: FlutterEngine
) {
    
    /**
     * Members here are static, so the premium cache is shared by every instance in the process.
     * Filling or clearing it through one instance changes what all the others see.
     */
    companion object {
        /**
         * Used for the warning that ensureMainThread logs when it drops a block.
         */
        private const val TAG = "AndroidAuto"
        
        // Channel names
        private const val HOME_BOOKS_CHANNEL = "com.mantooq.home"
        private const val CATEGORIES_CHANNEL = "com.mantooq.categories"
        private const val ROUTINES_CHANNEL = "com.mantooq.routines"
        private const val PLAYLISTS_CHANNEL = "com.mantooq.playlists"
        /**
         * Despite its name, this channel carries chapters, getSpeed/setSpeed and every transport
         * command sent through invokePlayer.
         */
        private const val PLAYER_SPEED_CHANNEL = "com.mantooq.player"
        
        // Cached premium status to avoid repeated MethodChannel calls
        @Volatile
        internal var cachedPremiumStatus: Boolean? = null
        
        /**
         * Set together with cachedPremiumStatus, and only when Flutter answers true, so the cache
         * never holds false. hasPremium counts a hit only when both fields agree on premium.
         */
        @Volatile
        internal var isPremiumCached: Boolean = false

        /**
         * The retry loop of executeWithRetry. retryCount counts failed attempts. With maxRetries = 3
         * and a delay of 1000, Flutter is called at most 3 times and the callback waits about 2 s
         * before getting null. hasPremium then maps that null to false.
         */
        @Suppress("UNCHECKED_CAST")
        internal fun <T> attemptOperation(
            retryCount: Ref.IntRef,
            maxRetries: Int,
            callback: (T) -> Unit,
            operation: ((T) -> Unit) -> Unit,
            retryDelayMs: Long,
            channel: FlutterEngineMethodChannel
        ) {
            // Once the counter has reached maxRetries, the operation is not run again and the
            // callback receives null straight away.
            if (retryCount.element >= maxRetries) {
                // The null is cast to T without a check; with T = Boolean?, as executeWithRetry
                // uses it, this is a plain null.
                callback(null as T)
                return
            }
            // The operation receives a completion lambda. Any non-null value ends the loop at
            // once, so a false answer from Flutter is delivered with no retry.
            operation { result ->
                if (result != null) {
                    callback(result)
                } else if (++retryCount.element < maxRetries) {
                    // The counter is incremented before the comparison. Trace with maxRetries 3
                    // and a start of 0: the first null makes 1 and the second makes 2, and each
                    // schedules another try. The third null makes 3 and falls to the else branch,
                    // so no fourth call is made.
                    channel.scope.launch {
                        delayedExecuteWithRetryAttempt(retryCount, maxRetries, callback, operation, retryDelayMs, channel)
                    }
                } else {
                    callback(null as T)
                }
            }
        }

        /**
         * Each request helper wraps a typed callback in an (Any?) -> Any? lambda and returns what
         * the wrapped Unit method returns. Here index is passed positionally as the starting
         * retryCount.
         */
        @JvmStatic
        fun requestCategories(channel: FlutterEngineMethodChannel, callback: (Any?) -> Any?, index: Int): Any =
            channel.loadCategories({ callback.invoke(it) }, index)

        /**
         * Like requestCategories: the index becomes loadRecentBooks' retryCount, so passing 3
         * allows no resend after a notImplemented reply.
         */
        @JvmStatic
        fun requestRecentBooks(channel: FlutterEngineMethodChannel, callback: (Any?) -> Any?, index: Int): Any =
            channel.loadRecentBooks({ callback.invoke(it) }, index)

        /**
         * The callback receives the parsed chapters, or an empty list when the engine is detached
         * or Flutter fails.
         */
        @JvmStatic
        fun requestBookChapters(channel: FlutterEngineMethodChannel, bookGuid: String, callback: (Any?) -> Any?): Any =
            channel.getBookChapters(bookGuid) { callback.invoke(it) }

        /**
         * The callback receives the details map, or null for a detached engine, an error, a
         * missing handler or a reply that is not a map.
         */
        @JvmStatic
        fun requestBookDetails(channel: FlutterEngineMethodChannel, bookGuid: String, callback: (Any?) -> Any?): Any =
            channel.getBookDetails(bookGuid) { callback.invoke(it) }

        /**
         * Normally exactly one of onReady or onNotReady runs. If the engine detaches before a
         * dispatched block starts, neither fires.
         */
        @JvmStatic
        fun requestFlutterHandlersReady(channel: FlutterEngineMethodChannel, onReady: () -> Any?, onNotReady: () -> Any?): Any =
            channel.verifyFlutterHandlersReady({ onReady.invoke() }, { onNotReady.invoke() })

        /** Hands on the reply as a list, or an empty list when it is not one. */
        @JvmStatic
        fun parseListOrDefault(handler: (Any?) -> Any?, result: Any?): Any? =
            handler.invoke(result as? List<*> ?: emptyList<Any>())

        /** Hands on a premium answer; a missing one counts as not premium, as in hasPremium. */
        @JvmStatic
        fun deliverPremiumResult(handler: (Any?) -> Any?, hasPremium: Boolean?): Any? =
            handler.invoke(hasPremium ?: false)

        /** Hands a premium answer to onPremium, anything else to onNotPremium. */
        fun routePremiumAnswer(
            onPremium: (Boolean) -> Unit,
            contentRef: Ref.ObjectRef<Any?>,
            chapterIndex: Int,
            position: Long,
            channel: FlutterEngineMethodChannel,
            onNotPremium: (Boolean) -> Unit,
            hasPremium: Boolean
        ) = if (hasPremium) onPremium(hasPremium) else onNotPremium(hasPremium)
    }
    
    // Coroutine scope for image loading operations
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // Image cache to store loaded bitmaps and avoid reloading
    internal val imageCache = LruCache<String, Bitmap>(50)
    
    // Shared Flutter handlers readiness flag
    @Volatile
    internal var isFlutterHandlersReady = false

    /**
     * Returns true if the application reports a valid engine and the engine is executing Dart.
     */
    private fun isEngineAttached(): Boolean {
        // Any exception thrown while checking is treated as detached, so callers take their empty
        // or error path instead of throwing.
        return try {
            // The && short-circuits, so the Dart executor is not queried when the application
            // already reports the engine invalid.
            MainApplication.isEngineValid() && flutterEngine.dartExecutor.isExecutingDart
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Ensure an operation runs on the main thread. If already on the main thread,
     * the block executes immediately; otherwise it is dispatched to the main thread.
     * Does nothing while the engine is detached.
     */
    private fun ensureMainThread(block: () -> Unit) {
        // Short-circuit if engine is detached
        if (!isEngineAttached()) return

        // If we are already on the main thread, run immediately for low latency
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Running inline keeps things synchronous for main-thread callers: the MethodChannel
            // call is made before ensureMainThread returns.
            block()
            return
        }

        // Otherwise, dispatch to the main thread, but re-check engine state
        // right before executing to avoid touching MethodChannel after detach
        scope.launch(Dispatchers.Main) {
            // The engine can detach between the launch and the coroutine running. The block is
            // then dropped, and any callback inside it never fires.
            if (isEngineAttached()) {
                block()
            } else {
                Log.w(TAG, "Skipping delayed operation - engine detached during dispatch")
            }
        }
    }

    /**
     * A detached engine is reported through the optional callback with the code ENGINE_DETACHED.
     * Otherwise the reply goes to a PlayBookResult built from this instance, the guid and the
     * callback.
     */
    fun playBook(bookGuid: String, callback: ((String, String?) -> Unit)? = null) {
        // Check if Flutter engine is still attached before making MethodChannel calls
        if (!isEngineAttached()) {
            callback?.invoke("ENGINE_DETACHED", "Flutter engine is not attached")
            return
        }
        
        // Sent on the calling thread, without going through ensureMainThread.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, HOME_BOOKS_CHANNEL)
        
        channel.invokeMethod("play_book", bookGuid, PlayBookResult(this, bookGuid, callback))
    }
    
    /**
     * Verifies that Flutter handlers respond before proceeding.
     * Calls onReady if they do, onNotReady otherwise.
     */
    fun verifyFlutterHandlersReady(onReady: () -> Unit, onNotReady: () -> Unit) {
        // Handlers already known to be ready, proceed with callback
        if (isFlutterHandlersReady) {
            onReady()
            return
        }
        if (!isEngineAttached()) {
            onNotReady()
            return
        }

        ensureMainThread {
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, HOME_BOOKS_CHANNEL)
            // Probes using the real home_recent_books request and ignores the list it returns. Any
            // success reply, even one whose map has an ERROR status, marks the handlers ready.
            channel.invokeMethod("home_recent_books", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    isFlutterHandlersReady = true
                    onReady()
                }

                // An error reply leaves the flag as it was but still reports not ready.
                // loadRecentBooks, by contrast, sets the flag on an error.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    onNotReady()
                }

                // MethodChannel reports notImplemented when no Dart handler answers the method, so
                // the shared flag is cleared.
                override fun notImplemented() {
                    isFlutterHandlersReady = false
                    onNotReady()
                }
            })
        }
    }

    /**
     * Fire and forget: all three reply paths are empty, so the caller learns nothing, and a
     * detached engine returns silently.
     */
    fun playChapter(bookGuid: String, chapterIndex: Int) {
        // Check if Flutter engine is still attached before making MethodChannel calls
        if (!isEngineAttached()) {
            return
        }
        
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, HOME_BOOKS_CHANNEL)
        
        // The book guid goes under the key uid and the chapter index under index.
        channel.invokeMethod("play_chapter", mapOf("uid" to bookGuid, "index" to chapterIndex), object : MethodChannel.Result {
            override fun success(result: Any?) {            }
            
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {            }
            
            override fun notImplemented() {            }
        })
    }
    
    /**
     * Retry helper for method channel operations: a null result counts as a failed attempt
     */
    private fun executeWithRetry(
        operation: (retryCompletion: (Boolean?) -> Unit) -> Unit,
        maxRetries: Int = 3,
        retryDelay: Long = 1000,
        callback: (Boolean?) -> Unit
    ) {
        // A fresh IntRef per call gives each request its own counter, which attemptOperation then
        // updates across attempts.
        attemptOperation(Ref.IntRef(), maxRetries, callback, operation, retryDelay, this)
    }

    /**
     * Answers from the static cache only when it holds true. A false or unknown status makes it
     * ask Flutter again, with up to three calls.
     */
    fun hasPremium(callback: (Boolean) -> Unit) {
        // Return cached value if available
        if (isPremiumCached && cachedPremiumStatus == true) {
            // After the check above this passes true. The elvis covers another thread clearing the
            // cache between the check and this read, which gives false.
            callback(cachedPremiumStatus ?: false)
            return
        }
        
        executeWithRetry(
            operation = { retryCompletion ->
                val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, HOME_BOOKS_CHANNEL)
                channel.invokeMethod("has_getHasPremium", null, object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // Only a true reply is stored. A false reply is returned but not cached,
                        // so the next call asks Flutter again.
                        if (result == true) {
                            cachedPremiumStatus = true
                            isPremiumCached = true
                        }
                        // A success whose payload is not a Boolean counts as false, not null, so
                        // it ends the retry loop instead of starting another attempt.
                        retryCompletion(if (result is Boolean) result else false)
                    }
                    
                    // Errors report null so that attemptOperation tries again. After the third
                    // failure, the callback below turns null into false.
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {                        retryCompletion(null)
                    }
                    
                    override fun notImplemented() {                        retryCompletion(null)
                    }
                })
            },
            maxRetries = 3,
            retryDelay = 1000,
            callback = { finalResult ->
                callback(finalResult ?: false)
            }
        )
    }

    /**
     * retryCount counts resends after notImplemented and starts at 0. With maxRetries 3, the
     * request is sent at 0, 1, 2 and 3, four times in all, before an empty list is delivered.
     */
    fun loadRecentBooks(callback: (List<Book>) -> Unit, retryCount: Int = 0) {
        // A detached engine gets an empty list at once, without waiting for Flutter.
        if (!isEngineAttached()) {            callback(emptyList())
            return
        }
        val maxRetries = 3
        val retryDelay = 500L
        ensureMainThread {
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, HOME_BOOKS_CHANNEL)
            channel.invokeMethod("home_recent_books", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // A status other than SUCCESS, or data that is not a list, yields an empty
                    // list. That list still goes through processBookImages and arrives on the main
                    // thread.
                    val books = parseListResponse(result) { rawList -> parseBooks(rawList) }
                    // Any success reply shows the Dart handler is registered, so the shared flag
                    // is set before images start loading.
                    isFlutterHandlersReady = true
                    // Use shared image loader helper to keep behavior consistent
                    processBookImages(books, callback)
                }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    // An error reply also shows that a handler answered, so the flag is set even
                    // though the caller gets an empty list.
                    isFlutterHandlersReady = true
                    callback(emptyList())
                }
                override fun notImplemented() {
                    // Only notImplemented triggers retries, each after 500 ms, so the last resend
                    // starts at least 1.5 s after the first notImplemented reply.
                    isFlutterHandlersReady = false
                    if (retryCount < maxRetries) {
                        scope.launch(Dispatchers.Main) {
                            delay(retryDelay)
                            loadRecentBooks(callback, retryCount + 1)
                        }
                    } else {
                        callback(emptyList())
                    }
                }
            })
        }
    }

    /**
     * Same parsing, readiness flag and retry counts as loadRecentBooks, with 3 and 500 ms
     * hard-coded. The request goes out on the calling thread rather than through ensureMainThread.
     */
    fun loadDownloadedBooks(callback: (List<Book>) -> Unit, retryCount: Int = 0) {
        if (!isEngineAttached()) {
            callback(emptyList())
            return
        }
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, HOME_BOOKS_CHANNEL)
        channel.invokeMethod("home_downloaded_books", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                val booksList = parseListResponse(result) { list -> parseBooks(list) }
                isFlutterHandlersReady = true
                processBookImages(booksList, callback)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                isFlutterHandlersReady = true
                callback(emptyList())
            }

            override fun notImplemented() {
                isFlutterHandlersReady = false
                if (retryCount < 3) {
                    scope.launch(Dispatchers.Main) {
                        delay(500)
                        loadDownloadedBooks(callback, retryCount + 1)
                    }
                    // The return skips the empty-list fallback below, so the callback runs once,
                    // from the retried call.
                    return
                }
                callback(emptyList())
            }
        })
    }

    /**
     * Unwraps a {status, data, error_code, error_message} response map from Flutter
     */
    internal fun <T> parseMethodChannelResponse(
        result: Any?,
        onSuccess: (Any?) -> T,
        onError: (String, String) -> T
    ): T {
        // A result that is not a map leaves map and status null, which falls through to
        // UNKNOWN_STATUS. For example, a bare list from Flutter is treated as an unknown status,
        // not as data.
        val map = result as? Map<*, *>
        val status = map?.get("status") as? String
        if (status == "SUCCESS") {
            // The data value can be of any type or null; onSuccess decides how to read it.
            return onSuccess(map?.get("data"))
        }
        if (status == "ERROR") {
            // A missing or non-string code or message falls back to UNKNOWN and Unknown error.
            val errorCode = map?.get("error_code") as? String ?: "UNKNOWN"
            val errorMessage = map?.get("error_message") as? String ?: "Unknown error"
            return onError(errorCode, errorMessage)
        }
        // Also covers an absent status, which gives the message "Unknown response status: null".
        return onError("UNKNOWN_STATUS", "Unknown response status: $status")
    }
    
    /**
     * Parser for Book list
     */
    internal fun parseBooks(result: List<*>?): List<Book> {
        // A null list gives an empty result, and items that are not maps are skipped without
        // affecting the rest.
        if (result == null) return emptyList()
        val parsed = mutableListOf<Book>()
        result.forEach { item ->
            val map = item as? Map<String, Any?>
            if (map == null) {
                return@forEach
            }
            // title, author, imageLink and guid must all be strings. A missing one drops only that
            // item. imageLink (the bitmap) starts as null and is filled in by processBookImages.
            val book: Book? = try {
                val title = map["title"] as? String ?: run {                    null
                }
                if (title == null) { map.toString(); null }
                else {
                    val author = map["author"] as? String ?: run { null }
                    if (author == null) { map.toString(); null }
                    else {
                        val imageUrl = map["imageLink"] as? String ?: run { null }
                        if (imageUrl == null) { map.toString(); null }
                        else {
                            val guid = map["guid"] as? String ?: run { null }
                            if (guid == null) { map.toString(); null }
                            else {
                                // The map key imageLink supplies thumbnail, not the imageLink
                                // field. For example, {imageLink: "u", ...} becomes Book(thumbnail
                                // = "u", imageLink = null).
                                Book(
                                    title = title,
                                    author = author,
                                    imageLink = null,
                                    guid = guid,
                                    thumbnail = imageUrl
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) { map.toString(); null }
            // Books that parse keep their order from the input list.
            if (book != null) parsed.add(book)
        }
        return parsed
    }
    
    /**
     * Parser for Category list
     */
    internal fun parseCategories(result: Any?): List<Category> {
        // Reads the raw reply, not a status-wrapped map, so Flutter must answer loadCategories
        // with a bare list. Any other shape yields an empty list.
        val rawList = result as? List<*> ?: return emptyList()
        return rawList.mapNotNull { item ->
            val map = item as? Map<String, Any?> ?: return@mapNotNull null
            try {
                val id = map["id"] as? String ?: return@mapNotNull null
                val name = map["name"] as? String ?: return@mapNotNull null
                // A missing or non-numeric order becomes 0, and a fractional order such as 2.7 is
                // truncated to 2 by toInt.
                val order = (map["order"] as? Number)?.toInt() ?: 0
                // A missing sub list gives a category with no subcategories rather than dropping
                // it. Bad subcategory entries are dropped one at a time.
                val subList = map["sub"] as? List<*> ?: emptyList<Any>()
                val subCategories = subList.mapNotNull { subItem ->
                    val subMap = subItem as? Map<String, Any?> ?: return@mapNotNull null
                    val subId = subMap["id"] as? String ?: return@mapNotNull null
                    val subName = subMap["name"] as? String ?: return@mapNotNull null
                    val subOrder = (subMap["order"] as? Number)?.toInt() ?: 0
                    SubCategory(
                        id = subId,
                        name = subName,
                        order = subOrder
                    )
                }
                Category(
                    id = id,
                    name = name,
                    order = order,
                    subCategory = subCategories
                )
            } catch (e: Exception) { null }
        }
    }
    
    /**
     * Generic list parser with error handling
     */
    internal fun <T> parseListResponse(result: Any?, parser: (List<*>) -> List<T>): List<T> {
        // The ERROR status, an unknown status and a parser exception all collapse to an empty
        // list. Callers therefore see the same result for a failed request as for an empty one.
        return parseMethodChannelResponse(
            result,
            { data ->
                try {
                    // A SUCCESS whose data is not a list is parsed as an empty list.
                    parser(data as? List<*> ?: emptyList<Any>())
                } catch (e: Exception) {
                    emptyList()
                }
            },
            { _, _ -> emptyList() }
        )
    }
    
    /**
     * Generic single value parser with error handling
     */
    internal fun <T> parseSingleValueResponse(result: Any?, defaultValue: T, parser: (Any?) -> T): T {
        // defaultValue is returned for the ERROR status, an unknown status, or an exception thrown
        // by the parser.
        return parseMethodChannelResponse(
            result,
            { data ->
                try {
                    parser(data)
                } catch (e: Exception) {
                    defaultValue
                }
            },
            { _, _ -> defaultValue }
        )
    }
    
    /**
     * Load book images in background with Glide and deliver the books through callback
     */
    internal fun processBookImages(books: List<Book>, callback: (List<Book>) -> Unit) {
        // Runs in the scope on Dispatchers.Main, and each load suspends onto the IO dispatcher.
        // Covers are fetched one after another, not in parallel.
        scope.launch {
            // Books that already carry a bitmap are skipped, so passing the same list again does
            // not reload their covers.
            val unloaded = books.filter { it.imageLink == null }
            unloaded.forEach { book ->
                try {
                    // A failed load yields the placeholder bitmap, not an exception, so such books
                    // still get an image. Only a thrown exception leaves imageLink null.
                    val bitmap = loadImageAsync(book.thumbnail)
                    if (bitmap is Bitmap) {
                        synchronized(book) { book.imageLink = bitmap }
                    }
                } catch (_: Exception) {
                }
            }
            // The callback runs on the main thread with the original list, whose Book objects now
            // hold any loaded bitmaps. It does not run if cleanup cancels the scope first.
            withContext(Dispatchers.Main) {
                callback(books)
            }
        }
    }
    
    /**
     * Generic image loader using Glide
     */
    internal suspend fun loadImageAsync(imageUrl: String): Any? {
         // Returns Any?, so callers must check for Bitmap. A cache hit returns without involving
         // Glide.
         return withContext(Dispatchers.IO) {
            // Keys are URL strings. LruCache counts each entry as one by default, so the limit of
            // 50 is a number of bitmaps, not bytes.
            imageCache.get(imageUrl)?.let { return@withContext it }
            // Suspends until one of the target callbacks resumes it. The isCompleted checks stop a
            // later callback, such as onLoadCleared after a success, from resuming a second time.
            suspendCancellableCoroutine<Any?> { cont ->
                Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // Only real downloads are cached. The placeholder is never stored, so
                            // a failing URL is requested again on the next call.
                            imageCache.put(imageUrl, resource)
                            if (!cont.isCompleted) cont.resume(resource)
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {
                            // A cleared load and a failed load both resume with a freshly decoded
                            // placeholder bitmap.
                            if (!cont.isCompleted) cont.resume(placeholderBitmap)
                        }
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            if (!cont.isCompleted) cont.resume(placeholderBitmap)
                        }
                    })
            }
        }
    }
    /**
     * A getter, not a stored value: each access decodes the system play icon again and returns a
     * new Bitmap.
     */
    internal val placeholderBitmap: Bitmap
        get() = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_media_play)
    
    /**
     * Parser for playlists response
     */
    internal fun parsePlaylists(result: List<*>): List<Playlist> {
        // Unlike parseBooks, this takes a non-null list; an empty list returns early.
        if (result.isEmpty()) {            return emptyList()
        }
        
        val parsed = mutableListOf<Playlist>()
        result.forEach { item ->
            val map = item as? Map<String, Any?>
            if (map == null) {
                return@forEach
            }
            
            val playlist: Playlist? = try {
                val id = map["id"] as? String ?: run {                    null
                }
                if (id == null) { map.toString(); null }
                else {
                    val name = map["name"] as? String ?: run { null }
                    if (name == null) { map.toString(); null }
                    else {
                        // Only id and name are required. bookCount becomes 0 when it is missing or
                        // not a number, and a fractional count is truncated.
                        Playlist(
                            id = id,
                            name = name,
                            bookCount = (map["bookCount"] as? Number)?.toInt() ?: 0
                        )
                    }
                }
            } catch (e: Exception) {                map.toString()
                null
            }
            if (playlist != null) {
                parsed.add(playlist)
            }
        }
        
        return parsed
    }
    
    /**
     * Parser for routines response
     */
    internal fun parseRoutines(result: List<*>): List<Routine> {
        if (result.isEmpty()) {            return emptyList()
        }
        
        val parsed = mutableListOf<Routine>()
        result.forEach { item ->
            val map = item as? Map<String, Any?>
            if (map == null) {
                return@forEach
            }
            
            val routine: Routine? = try {
                val id = map["id"] as? String ?: run {                    null
                }
                if (id == null) { map.toString(); null }
                else {
                    val name = map["name"] as? String ?: run { null }
                    if (name == null) { map.toString(); null }
                    else {
                        // isCompleted becomes false unless the value is a real Boolean, so a
                        // string "true" also gives false.
                        Routine(
                            id = id,
                            name = name,
                            bookCount = (map["bookCount"] as? Number)?.toInt() ?: 0,
                            isCompleted = map["isCompleted"] as? Boolean ?: false
                        )
                    }
                }
            } catch (e: Exception) {                map.toString()
                null
            }
            if (routine != null) {
                parsed.add(routine)
            }
        }
        
        return parsed
    }
    
    /**
     * Load categories on the main thread, retrying while Flutter handlers are not available
     */
    fun loadCategories(callback: (List<Category>) -> Unit, retryCount: Int = 0) {
        // Unlike the book loads, both error and notImplemented replies retry here, at most three
        // times with 500 ms between. The readiness flag is never touched.
        if (!isEngineAttached()) {            callback(emptyList())
            return
        }
        val maxRetries = 3
        val retryDelay = 500L
        
        // Ensure we're on main thread for MethodChannel operations
        ensureMainThread {
            // Categories use their own channel, and the reply goes straight to parseCategories
            // without status unwrapping.
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CATEGORIES_CHANNEL)
            
            channel.invokeMethod("loadCategories", null, object : MethodChannel.Result {
                override fun success(result: Any?) {                    val categories = parseCategories(result)
                    callback(categories)
                }
                
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {                    if (retryCount < maxRetries) {
                        // The retry re-enters loadCategories, so the engine check and
                        // ensureMainThread run again before the request is resent.
                        scope.launch {
                            delay(retryDelay)
                            loadCategories(callback, retryCount + 1)
                        }
                    } else {
                        callback(emptyList())
                    }
                }
                
                override fun notImplemented() {                    if (retryCount < maxRetries) {
                        scope.launch {
                            delay(retryDelay)
                            loadCategories(callback, retryCount + 1)
                        }
                    } else {
                        callback(emptyList())
                    }
                }
            })
        }
    }
    
    /**
     * A single attempt sent on the calling thread with the category id as the bare argument. Any
     * error or missing handler gives an empty list.
     */
    fun loadCategoryBooks(categoryId: String, callback: (List<Book>) -> Unit) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CATEGORIES_CHANNEL)
        channel.invokeMethod("loadCategoryBooks", categoryId, object : MethodChannel.Result {
            override fun success(result: Any?) {
                val booksList = parseListResponse(result) { list -> parseBooks(list) }
                processBookImages(booksList, callback)
            }
            
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                callback(emptyList())
            }
            
            override fun notImplemented() {
                callback(emptyList())
            }
        })
    }

    /**
     * Readiness flag and retry handling match loadDownloadedBooks: up to three resends after
     * notImplemented, 500 ms apart. Playlists skip image loading and go straight to the callback.
     */
    fun loadPlaylists(callback: (List<Playlist>) -> Unit, retryCount: Int = 0) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLAYLISTS_CHANNEL)
        channel.invokeMethod("get_playlists", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                val playlists = parseListResponse(result) { list -> parsePlaylists(list) }
                isFlutterHandlersReady = true
                callback(playlists)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                isFlutterHandlersReady = true
                callback(emptyList())
            }

            override fun notImplemented() {
                isFlutterHandlersReady = false
                if (retryCount < 3) {
                    scope.launch(Dispatchers.Main) {
                        delay(500)
                        loadPlaylists(callback, retryCount + 1)
                    }
                    return
                }
                callback(emptyList())
            }
        })
    }

    /**
     * Same flow as loadPlaylists, but on the routines channel and with parseRoutines as the
     * parser.
     */
    fun loadRoutines(callback: (List<Routine>) -> Unit, retryCount: Int = 0) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ROUTINES_CHANNEL)
        channel.invokeMethod("get_routines", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                val routines = parseListResponse(result) { list -> parseRoutines(list) }
                isFlutterHandlersReady = true
                callback(routines)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                isFlutterHandlersReady = true
                callback(emptyList())
            }

            override fun notImplemented() {
                isFlutterHandlersReady = false
                if (retryCount < 3) {
                    scope.launch(Dispatchers.Main) {
                        delay(500)
                        loadRoutines(callback, retryCount + 1)
                    }
                    return
                }
                callback(emptyList())
            }
        })
    }

    /**
     * Play a playlist
     */
    fun playPlaylist(playlistId: String) {
        // Fire and forget: the playlist id is sent as the bare argument and every reply path is
        // empty.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLAYLISTS_CHANNEL)
        
        channel.invokeMethod("play_playlist", playlistId, object : MethodChannel.Result {
            override fun success(result: Any?) {            }
            
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {            }
            
            override fun notImplemented() {            }
        })
    }

    /**
     * Play a routine
     */
    fun playRoutine(routineId: String) {
        // Fire and forget like playPlaylist, but on the routines channel with the routine id as
        // the argument.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ROUTINES_CHANNEL)
        
        channel.invokeMethod("play_routine", routineId, object : MethodChannel.Result {
            override fun success(result: Any?) {            }
            
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {            }
            
            override fun notImplemented() {            }
        })
    }


    /**
     * Parser for chapters response in Android Auto
     * Returns List<Chapter> from Flutter response
     */
    internal fun parseChapters(result: List<*>?): List<Chapter> {
        // A null list gives an empty result; getBookChapters passes null when the reply is not a
        // list.
        if (result == null) {            return emptyList()
        }
        
        val parsed = mutableListOf<Chapter>()
        result.forEach { item ->
            val map = item as? Map<String, Any?>
            if (map == null) {                return@forEach
            }
            
            val chapter: Chapter? = try {
                val name = map["name"] as? String ?: run {                    null
                }
                // The name is the only required field. For example, {"name": "A"} parses as
                // Chapter("A", 0, false), since duration defaults to 0 and playable to false.
                if (name == null) { null }
                else {                    Chapter(
                        name = name,
                        duration = (map["duration"] as? Number)?.toInt() ?: 0,
                        playable = map["playable"] as? Boolean ?: false
                    )
                }
            } catch (e: Exception) {                null
            }
            if (chapter != null) {
                parsed.add(chapter)
            }
        }
        
        return parsed
    }

    /**
     * Get book chapters
     */
    fun getBookChapters(bookGuid: String, callback: (List<Chapter>) -> Unit) {
        // Check if Flutter engine is still attached before making MethodChannel calls
        if (!isEngineAttached()) {            callback(emptyList())
            return
        }
        
         // Chapters arrive on the player channel as a bare list, not in the status-wrapped map
         // that the book lists use.
         ensureMainThread {
              val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLAYER_SPEED_CHANNEL)
              
              channel.invokeMethod("getChapters", bookGuid, object : MethodChannel.Result {
                  override fun success(result: Any?) {                      val chapters = parseChapters(result as? List<*>)
                      callback(chapters)
                  }
                  
                  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {                      callback(emptyList())
                  }
                  
                  override fun notImplemented() {                      callback(emptyList())
                  }
              })
          }
    }
    
    /**
     * Set playback speed
     */
    fun setSpeed(bookGuid: String, speed: Double) {
        // Fire and forget: the book guid goes under uid and the Double speed under speed.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLAYER_SPEED_CHANNEL)
        
        channel.invokeMethod("setSpeed", mapOf("uid" to bookGuid, "speed" to speed), object : MethodChannel.Result {
            override fun success(result: Any?) {            }
            
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {            }
            
            override fun notImplemented() {            }
        })
    }

    /**
     * Get playback speed
     */
    fun getSpeed(bookGuid: String, callback: (Double) -> Unit) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLAYER_SPEED_CHANNEL)
        
        channel.invokeMethod("getSpeed", bookGuid, object : MethodChannel.Result {
            // Only a Double reply is accepted. An integer reply such as 1 decodes as an integer
            // type, so it also falls back to 1.0, as do errors and a missing handler.
            override fun success(result: Any?) {                val speed = result as? Double ?: 1.0
                callback(speed)
            }
            
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {                callback(1.0)
            }
            
            override fun notImplemented() {                callback(1.0)
            }
        })
    }
    
    /**
     * The transport commands all go through invokePlayer and differ only in the method name and
     * argument. None of them uses ensureMainThread.
     */
    fun resume(callback: (Boolean, String?, String?) -> Unit) = invokePlayer("resume", null, callback)

    fun pause(callback: (Boolean, String?, String?) -> Unit) = invokePlayer("pause", null, callback)

    fun skipToNext(callback: (Boolean, String?, String?) -> Unit) = invokePlayer("skipToNext", null, callback)

    fun skipToPrevious(callback: (Boolean, String?, String?) -> Unit) = invokePlayer("skipToPrevious", null, callback)

    /**
     * The Float is widened to Double before sending, so 1.5f goes as 1.5.
     */
    fun setPlaybackSpeed(speed: Float, callback: (Boolean, String?, String?) -> Unit) =
        invokePlayer("setPlaybackSpeed", speed.toDouble(), callback)

    fun setShuffleMode(enabled: Boolean, callback: (Boolean, String?, String?) -> Unit) =
        invokePlayer("setShuffleMode", enabled, callback)

    fun seekTo(position: Long, callback: (Boolean, String?, String?) -> Unit) = invokePlayer("seekTo", position, callback)

    fun skipToQueueItem(index: Int, callback: (Boolean, String?, String?) -> Unit) =
        invokePlayer("skipToQueueItem", index, callback)

    /**
     * Sends a player command on the player channel and reports (success, errorCode, errorMessage).
     */
    private fun invokePlayer(method: String, arguments: Any?, callback: (Boolean, String?, String?) -> Unit) {
        // A detached engine reports failure synchronously with ENGINE_DETACHED, so the caller
        // never waits on Flutter in that case.
        if (!isEngineAttached()) {
            callback(false, "ENGINE_DETACHED", "Flutter engine is not attached")
            return
        }
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLAYER_SPEED_CHANNEL)
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            // Any success value counts as success; the value itself is ignored.
            override fun success(result: Any?) = callback(true, null, null)

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                callback(false, errorCode, errorMessage)

            // notImplemented becomes the code NOT_IMPLEMENTED with a null message, so callers can
            // tell it apart from a Dart-side error.
            override fun notImplemented() = callback(false, "NOT_IMPLEMENTED", null)
        })
    }

    /**
     * Clear the premium status cache to force a fresh check
     */
    fun clearPremiumStatusCache() {
                // Resets both premium fields together, so the next hasPremium call asks Flutter.
                // Because the fields are static, every instance is affected.
                cachedPremiumStatus = null
        isPremiumCached = false
    }
    
    /**
     * Refresh premium status
     * This clears the cache and triggers a fresh premium status check
     */
    fun refreshPremiumStatus(callback: (Boolean) -> Unit) {
                // Clearing first forces hasPremium to go to Flutter even when true was cached.
                clearPremiumStatusCache()
        hasPremium(callback)
    }
    
    /**
     * Cleanup resources
     */
    fun cleanup() {
        // Cancels pending retries, image loads and their callbacks. Launching on a cancelled scope
        // does not run the block, so this instance's coroutine-based work stays stopped for good.
        scope.cancel()
    }

    /**
     * Get book details by GUID
     * This method calls Flutter's get_book_details handler
     */
    fun getBookDetails(bookGuid: String, callback: (Map<String, Any>?) -> Unit) {
        // null is the only failure signal; a detached engine gets it synchronously.
        if (!isEngineAttached()) {
            callback(null)
            return
        }
        // Use ensureMainThread to guarantee main thread for MethodChannel operations
       ensureMainThread {
           val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, HOME_BOOKS_CHANNEL)
           
           channel.invokeMethod("get_book_details", bookGuid, object : MethodChannel.Result {
               override fun success(result: Any?) {
                   // The as? cast checks only that the reply is a Map. Key and value types are not
                   // verified, because generics are erased at runtime.
                   val bookDetails = result as? Map<String, Any>
                   callback(bookDetails)
               }
               
               override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                   callback(null)
               }
               
               override fun notImplemented() {
                   callback(null)
               }
           })
        }
     }
 }
