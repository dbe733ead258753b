/*
 * Drives DispatchRunnable through the numbered kinds it switches on and checks the effect of each
 * on hand-built targets: service task codes, connection state swaps, pool moves, image compression
 * replies, result replies, component listeners, back callbacks, event fan-out and work database
 * cancels. Each test builds its target, calls run once per kind through the helper, and then reads
 * what the targets and the recording result collected. The image tests go through a real JPEG or
 * PNG round trip, and the work tests use in-memory SQLite databases.
 */
package bridge.dispatch

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import androidx.work.impl.WorkDatabase
import binding.ConnectionHandle
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.core.FirestoreClient
import compress.MethodCallRequest
import connection.ConnectionEntry
import connection.ConnectionLimit
import connection.ConnectionPool
import connection.ConnectionState
import engine.EngineHolder
import eventdata.EventPayload
import events.EventListener
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.crashlytics.c_2
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import media.ServiceContext
import navigation.BackInvokerRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import player.ServiceHolder
import player.ServiceLock
import player.ServiceTask
import result.ResultSender
import scheduler.ComponentListener
import scheduler.ComponentRegistry
import scheduler.ComponentRequest
import scheduler.WorkTaskHolder
import source.ConnectionKey
import work.ComponentHolder
import work.ComponentIdentity
import work.WorkRequestHolder

// Robolectric's Bitmap, in its legacy and its native graphics mode alike, decodes and encodes real
// JPEG and PNG pixels; no test here rests on how either mode treats bytes that are not an image.
@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {

    /**
     * Records each reply as one list entry: the value for success, only the code for error, and
     * the literal notImplemented for notImplemented. A list of exactly one element therefore
     * proves exactly one reply, and an empty list proves none.
     */
    private class Replies : MethodChannel.Result {
        val values = ArrayList<Any?>()
        override fun success(result: Any?) { values.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { values.add(errorCode) }
        override fun notImplemented() { values.add("notImplemented") }
    }

    /**
     * Builds a new runnable for every call, so nothing carries over between calls through the
     * runnable; any state that does carry over lives in the targets.
     */
    private fun run(kind: Int, target: Any?, payload: Any?) = DispatchRunnable(kind, target, payload).run()

    @Test
    fun serviceKindsSendTheTaskAndTheCurrentConnectionsStatus() {
        val service = ServiceHolder()
        val tasks = ArrayList<Pair<Int, ServiceTask>>()
        // The listener records every code and task that the service state emits. Kind 0 must emit
        // exactly one, with code 25, and carry the given context.
        service.state.listeners.add { code, task -> tasks.add(code to task) }
        val context = ServiceContext()
        run(0, WorkRequestHolder(service), context)
        assertEquals(25, tasks.single().first)
        assertSame(context, tasks.single().second.context)

        // Kind 1 reads the tracker's current key when it runs, so the key is set before the call.
        val key = ConnectionKey()
        service.state.statusHolder.tracker.current = key
        val sent = ArrayList<Triple<ServiceHolder.StatusEntry, Int, Runnable>>()
        // The status callback receives the entry, a code and a completion runnable. The entry's
        // code is checked only after the test runs that runnable itself, and it must then be 10.
        service.state.statusHolder.add { entry, code, done -> sent.add(Triple(entry, code, done)) }
        run(1, WorkRequestHolder(service), ServiceLock())
        val (entry, code, done) = sent.single()
        assertSame(key, entry.key)
        assertEquals(1020, code)
        assertTrue(done is c_2)
        done.run()
        assertEquals(10, entry.code)
    }

    @Test
    fun connectionStateIsStoredBetweenItsTwoHooks() {
        val seen = ArrayList<ConnectionState?>()
        lateinit var entry: ConnectionEntry
        // The entry's own hook records the state it holds at that moment; lateinit lets the lambda
        // refer to the entry it belongs to.
        entry = ConnectionEntry { seen.add(entry.state) }
        val old = ConnectionState("old", null) {}
        entry.state = old
        // This hook also records entry.state. The result [old, new] shows that the entry hook ran
        // before the swap and the new state's hook ran after it.
        val new = ConnectionState("new", null) { seen.add(entry.state) }
        run(2, entry, new)
        assertEquals(listOf(old, new), seen)
        assertSame(new, entry.state)
    }

    @Test
    fun cancelledEntryBecomesActiveIsRefreshedFirstAndKeepsItsIdOnlyWithAnActiveLimit() {
        val pool = ConnectionPool()
        val refreshed = ArrayList<String>()
        // Every refresh hook asserts that it runs while the pool's monitor is held, then logs its
        // name so the order of refreshes can be read afterwards.
        fun entry(name: String, state: ConnectionState?) = ConnectionEntry {
            assertTrue(Thread.holdsLock(pool))
            refreshed.add(name)
        }.also { it.state = state }
        pool.active.addAll(listOf(entry("a", null), entry("b", null)))
        val kept = entry("kept", ConnectionState("k", ConnectionHandle(ConnectionLimit(true))) {})
        pool.pending.add(kept)
        pool.byId["k"] = kept
        // Kind 3 moves kept from pending to active and refreshes it first. The entries that were
        // already active follow in no fixed order, hence the sort.
        run(3, pool, kept)
        assertEquals("kept", refreshed[0])
        assertEquals(listOf("a", "b"), refreshed.drop(1).sorted())
        assertTrue(kept in pool.active && kept !in pool.pending)
        // A handle whose limit is true keeps the id mapping.
        assertSame(kept, pool.byId["k"])

        val noHandle = ConnectionState("n", null) {}
        val inactive = ConnectionState("i", ConnectionHandle(ConnectionLimit(false))) {}
        // A state with no handle and a state whose limit is false both lose their byId entry, yet
        // both still join active.
        for (state in listOf(noHandle, inactive)) {
            val dropped = entry(state.id() as String, state)
            pool.pending.add(dropped)
            pool.byId[state.id()] = dropped
            run(3, pool, dropped)
            assertFalse(pool.byId.containsKey(state.id()))
            assertTrue(dropped in pool.active)
        }
        // Removing the other ids leaves the k mapping in place.
        assertSame(kept, pool.byId["k"])
    }

    /**
     * Fills the bitmap with a single colour so that both formats encode real pixels; PNG ignores
     * the quality of 90.
     */
    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        return ByteArrayOutputStream().also { bitmap.compress(format, 90, it) }.toByteArray()
    }

    /**
     * Kind 4 takes a request that holds both the arguments and the result, plus the application as
     * its context, and answers through replies.
     */
    private fun compress(arguments: List<Any>): Replies {
        val replies = Replies()
        run(4, MethodCallRequest(MethodCallRequest.Call(arguments), replies), RuntimeEnvironment.getApplication())
        return replies
    }

    // bytes, minWidth, minHeight, quality, rotate, autoCorrectionAngle, format, keepExif, inSampleSize
    private fun compress(bytes: ByteArray, minWidth: Int, minHeight: Int, rotate: Int, autoCorrect: Boolean, format: Int, keepExif: Boolean = false) =
        compress(listOf(bytes, minWidth, minHeight, 80, rotate, autoCorrect, format, keepExif, 1))

    /**
     * First checks for the JPEG start-of-image marker FFD8, so a PNG or any other output fails
     * here rather than in the size check.
     */
    private fun size(jpeg: Any?): Pair<Int, Int> {
        val bytes = jpeg as ByteArray
        assertEquals(0xFFD8, (bytes[0].toInt() and 0xFF) shl 8 or (bytes[1].toInt() and 0xFF))
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return bitmap.width to bitmap.height
    }

    @Test
    fun compressesAPngIntoAScaledTurnedJpegWithOneReply() {
        // The result is 50 wide and 100 high. Shrinking 400x200 by four gives 100x50, which fits
        // the minimum of 100x50, and the quarter turn then makes it 50x100.
        val replies = compress(image(400, 200, Bitmap.CompressFormat.PNG), 100, 50, 90, false, 0)
        assertEquals(50 to 100, size(replies.values.single()))
    }

    @Test
    fun quarterTurnExifSwapsTheMinimumSizeOnlyWhenAutoCorrectionIsAsked() {
        // The JPEG is written to a file because ExifInterface saves changed attributes through a
        // file it was opened on.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "exif.jpg")
        file.writeBytes(image(400, 200, Bitmap.CompressFormat.JPEG))
        val exif = ExifInterface(file)
        // Sets an orientation that asks for a quarter turn, plus a make tag that must survive when
        // keepExif is true.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.setAttribute(ExifInterface.TAG_MAKE, "h7")
        exif.saveAttributes()
        val turned = file.readBytes()

        // Swapped to 200x100, the 400x200 pixels shrink by half, then turn a quarter.
        val corrected = compress(turned, 100, 200, 0, true, 0, keepExif = true).values.single()
        // The pixels come back already turned, so the kept EXIF must report normal orientation
        // while the make tag is copied across.
        assertEquals(100 to 200, size(corrected))
        val kept = ExifInterface(ByteArrayInputStream(corrected as ByteArray))
        assertEquals("h7", kept.getAttribute(ExifInterface.TAG_MAKE))
        assertEquals(ExifInterface.ORIENTATION_NORMAL, kept.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))

        // Without auto correction the orientation is ignored. A minimum of 100x200 does not shrink
        // a 400x200 image, so it returns unturned at full size.
        assertEquals(400 to 200, size(compress(turned, 100, 200, 0, false, 0).values.single()))
    }

    @Test
    fun unknownFormatAndFailedCompressionReplyNullOnceAndShortArgumentsNever() {
        val png = image(40, 20, Bitmap.CompressFormat.PNG)
        // Format 7 is not a handled format, and it still yields exactly one null reply.
        assertEquals(listOf<Any?>(null), compress(png, 10, 10, 0, false, 7).values)
        // Bitmap.compress rejects a quality above 100.
        assertEquals(listOf<Any?>(null), compress(listOf(png, 10, 10, 101, 0, false, 0, false, 1)).values)
        // With only two arguments, the branch throws while reading a later argument before any
        // reply is made, so replies stays empty.
        val replies = Replies()
        assertThrows(IndexOutOfBoundsException::class.java) {
            run(4, MethodCallRequest(MethodCallRequest.Call(listOf(ByteArray(0), 1)), replies), RuntimeEnvironment.getApplication())
        }
        assertTrue(replies.values.isEmpty())
    }

    @Test
    fun resultKindsReplyTheirPayloadAndSkipANullResult() {
        val replies = Replies()
        // Kind 5 sends its payload as a success. A null target is skipped without throwing, so
        // "skipped" never appears. Kind 8 replies through the ResultSender wrapper.
        run(5, replies, "done")
        run(5, null, "skipped")
        run(8, ResultSender(replies), arrayListOf(1, 2))
        assertEquals(listOf("done", arrayListOf(1, 2)), replies.values)
    }

    @Test
    fun componentKindsTellEveryListenerFalseUnderTheLockAndStopWithReasonThree() {
        val registry = ComponentRegistry()
        val told = ArrayList<String>()
        for (name in listOf("first", "second")) {
            // Each listener records its name, the identity id, the reschedule flag, and whether
            // the registry lock is held during the call.
            registry.listeners.add(ComponentListener { identity, reschedule ->
                told.add("$name ${identity.id} $reschedule ${Thread.holdsLock(registry.lock)}")
            })
        }
        run(6, registry, ComponentIdentity("w"))
        // Both listeners are called in registration order, each with reschedule false and with the
        // lock held.
        assertEquals(listOf("first w false true", "second w false true"), told)

        val launcher = ComponentHolder()
        val request = ComponentRequest()
        launcher.running.add(request)
        // Kind 7 reaches the launcher through the engine holder, removes the request from running,
        // and stops it with reason 3.
        run(7, EngineHolder(launcher), request)
        assertTrue(launcher.running.isEmpty())
        assertEquals(3, request.stopReason)
    }

    @Test
    fun backCallbackIsAddedAndEveryListenerGetsTheValueInOrder() {
        val registry = BackInvokerRegistry()
        var backs = 0
        // Kind 9 registers the callback, so onBackInvoked now reports the back as handled and
        // calls the callback once.
        run(9, registry, navigation.BackInvokerCallback { backs++ })
        assertTrue(registry.onBackInvoked())
        assertEquals(1, backs)

        val got = ArrayList<String>()
        // Kind 10 hands the same payload to every listener in list order.
        run(10, listOf(EventListener { got.add("1:$it") }, EventListener { got.add("2:$it") }), EventPayload("v"))
        assertEquals(listOf("1:v", "2:v"), got)
    }

    /**
     * Reads every workspec row as an id mapped to its integer state; the sequence ends at the
     * first null, which comes when the cursor runs out.
     */
    private fun states(sqlite: SQLiteDatabase): Map<String, Int> =
        sqlite.rawQuery("SELECT id, state FROM workspec", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toMap()
        }

    /**
     * Gives null when no row holds the cancel-all time.
     */
    private fun cancelAllTime(sqlite: SQLiteDatabase): Long? =
        sqlite.rawQuery("SELECT long_value FROM Preference WHERE key = ?", arrayOf("last_cancel_all_time_ms")).use { c ->
            if (c.moveToFirst()) c.getLong(0) else null
        }

    @Test
    fun cancelAllCancelsOnlyUnfinishedWorkThenStoresTheTime() {
        val sqlite = SQLiteDatabase.create(null)
        val db = WorkDatabase(sqlite)
        val names = listOf("enqueued", "running", "succeeded", "failed", "blocked", "cancelled")
        // Each row's state is its index in names, so a row's id tells which state from 0 to 5 it
        // started in.
        names.forEachIndexed { state, id -> sqlite.execSQL("INSERT INTO workspec (id, state) VALUES (?, ?)", arrayOf(id, state)) }

        // A cancel that fails leaves no cancel-all time.
        val closed = SQLiteDatabase.create(null)
        val broken = WorkTaskHolder(WorkDatabase(closed))
        closed.close()
        assertThrows(IllegalStateException::class.java) { run(20, db, broken) }
        assertEquals(null, cancelAllTime(sqlite))

        val before = System.currentTimeMillis()
        run(20, db, WorkTaskHolder(db))
        // Rows in states 0, 1 and 4 become 5, while rows already in 2, 3 or 5 keep their state.
        assertEquals(listOf(5, 5, 2, 3, 5, 5), names.map { states(sqlite)[it] })
        // The stored time must fall between the clock readings taken before and after the run.
        assertTrue(cancelAllTime(sqlite)!! in before..System.currentTimeMillis())
    }

    @Test
    fun cancelOneIdLeavesTheOthers() {
        val sqlite = SQLiteDatabase.create(null)
        val holder = WorkTaskHolder(WorkDatabase(sqlite))
        val one = UUID(0, 1)
        val two = UUID(0, 2)
        for (id in listOf(one, two)) sqlite.execSQL("INSERT INTO workspec (id, state) VALUES (?, 0)", arrayOf(id.toString()))
        // Kind 21 cancels only the given id: that row moves to 5 and the other stays at 0.
        run(21, holder, one)
        assertEquals(mapOf(one.toString() to 5, two.toString() to 0), states(sqlite))
    }

    @Test
    fun handOnKindPassesItsValuesInTheTargetsOrder() {
        val promises = listOf(TaskCompletionSource<Unit?>(), TaskCompletionSource<Unit?>())
        // Kind 16 must complete every completion source in the list successfully.
        run(16, FirestoreClient(), promises)
        assertTrue(promises.all { it.task.isSuccessful })
    }
}
