/*
 * Runs one of many unrelated actions picked by an integer kind, using two untyped slots as its
 * inputs. Each branch of run() casts target and payload to the types it expects, then posts work
 * to a service, updates a connection pool, compresses an image and replies, notifies listeners,
 * cancels work entries, or hands both values to a static method. The caller must pair each kind
 * with values of the matching types, because a wrong type is only found when a cast fails inside
 * run().
 */
package bridge.dispatch

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.work.impl.WorkDatabase
import binding.ConnectionHandle
import cancel.WorkTagUtil
import com.fluttercandies.flutter_image_compress.exception.CompressError
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.firestore.auth.User
import com.google.firebase.firestore.core.ActivityScope
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.perf.config.DeviceCacheManager
import com.google.firebase.perf.metrics.AppStartTrace
import com.google.firebase.perf.v1.TraceMetric
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.`RemoteConfigKt$configUpdates$1$registration$1`
import compress.MethodCallRequest
import connection.ConnectionEntry
import connection.ConnectionPool
import connection.ConnectionState
import database.CursorQueryHelper
import engine.EngineHolder
import eventdata.EventPayload
import events.EventListener
import exif.ExifReader
import flow.RemoteConfigHolder
import format.CompressFormatRegistry
import id.flutter.flutter_background_service.BackgroundService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.c_2
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.`FirebaseRemoteConfigPlugin$onListen$1`
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore
import io.flutter.plugins.firebase.performance.FlutterFirebasePerformancePlugin
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.util.UUID
import logging.CompressLogger
import media.ServiceContext
import navigation.BackInvokerCallback
import navigation.BackInvokerRegistry
import org.json.JSONObject
import perf.PerformanceHolder
import player.ServiceHolder
import player.ServiceLock
import player.ServiceTask
import result.ResultSender
import room.RoomQuery
import scheduler.ComponentRegistry
import scheduler.ComponentRequest
import scheduler.WorkTaskHolder
import source.ConnectionKey
import work.ComponentHolder
import work.ComponentIdentity
import work.WorkProgressEntry
import work.WorkRequestHolder

/**
 * The kind, target and payload values are never checked when the object is built, so a bad pairing
 * surfaces as a ClassCastException when run() executes, not at construction.
 */
class DispatchRunnable(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val payload: Any?) : Runnable {

    /**
     * A non-nullable cast such as target as WorkRequestHolder throws if that slot is null, while
     * branches that cast to T? pass null straight on to the method they call.
     */
    public override fun run() {
        when (kind) {
            0 -> {
                // The payload cast is nullable, so a null ServiceContext is still wrapped in a
                // ServiceTask and sent to the listeners of the state reached through the holder's
                // listener, which must be a ServiceHolder.
                val holder = target as WorkRequestHolder
                val engine = (holder.listener as ServiceHolder).state
                val queue = ServiceTask(payload as ServiceContext?)
                engine.listeners.send(25, queue)
            }
            1 -> {
                val holder = target as WorkRequestHolder
                val lock = payload as ServiceLock
                // Only acquires and releases the lock, so that pending updates become visible
                synchronized(lock) {}
                val statusHolder = (holder.listener as ServiceHolder).state.statusHolder
                // The tracker's current value must be a ConnectionKey; the new entry is sent
                // together with a c_2 built from that entry and the same lock.
                val entry = statusHolder.createEntry(statusHolder.tracker.current as ConnectionKey)
                statusHolder.send(entry, 1020, c_2(entry, lock, 10))
            }
            2 -> {
                val entry = target as ConnectionEntry
                val factory = payload as ConnectionState
                // onApply runs before the new state is assigned, so anything it reads from entry
                // still sees the old state, while onStateChanged runs after and sees the new one.
                factory.onApply.run()
                entry.state = factory
                entry.onStateChanged.run()
            }
            3 -> {
                val pool = target as ConnectionPool
                val entry = payload as ConnectionEntry
                // Moving the entry from pending to active, cleaning byId and refreshing all happen
                // under the pool's monitor, so other code that locks the pool sees these steps as
                // one unit.
                synchronized(pool) {
                    // Snapshot of the active entries before this one is added
                    val previous = HashSet(pool.active)
                    pool.pending.remove(entry)
                    pool.active.add(entry)

                    val handle: ConnectionHandle? = entry.state?.handle
                    // The id mapping is dropped when the new state has no handle or its handle's
                    // limit is no longer active; an entry with a null id leaves byId untouched.
                    if (handle == null || !handle.limit.isActive()) {
                        if (entry.state?.id() != null) {
                            pool.byId.remove(entry.state?.id())
                        }
                    }

                    // The new entry is refreshed first, then every entry that was active before
                    // it; because the snapshot was taken before the add, the new entry is not
                    // refreshed a second time. Looping over the copy also keeps any change refresh
                    // makes to pool.active from affecting the loop.
                    pool.refresh(entry)

                    for (other in previous) {
                        pool.refresh(other)
                    }
                }
            }
            4 -> {
                val context = payload as Context
                val source = target as MethodCallRequest
                // The arguments form a positional list of nine values in this exact order; a
                // shorter list or a value of another type throws here, before any reply is sent.
                val params = source.call.arguments as List<Any>
                val bytes = params[0] as ByteArray
                val minWidth = params[1] as Int
                val minHeight = params[2] as Int
                val quality = params[3] as Int
                val rotate = params[4] as Int
                val autoCorrectionAngle = params[5] as Boolean
                val format = params[6] as Int
                val keepExif = params[7] as Boolean
                val inSampleSize = params[8] as Int
                val rotation = if (autoCorrectionAngle) {
                    // When the EXIF rotation cannot be read, any exception falls back to a
                    // rotation of 0 instead of failing the call.
                    try {
                        ExifReader(ByteArrayInputStream(bytes)).rotationDegrees()
                    } catch (e: Exception) {
                        0
                    }
                } else {
                    0
                }
                // A quarter turn swaps width and height
                val cMinWidth: Int
                val cMinHeight: Int
                // For example, minWidth 1920 and minHeight 1080 with an EXIF rotation of 90 give
                // cMinWidth 1080 and cMinHeight 1920, while a rotation of 180 keeps 1920 and 1080.
                if (rotation == 90 || rotation == 270) {
                    cMinWidth = minHeight
                    cMinHeight = minWidth
                } else {
                    cMinWidth = minWidth
                    cMinHeight = minHeight
                }
                val compressor = CompressFormatRegistry.formats[format]
                // An unknown format key replies null without reading the image.
                if (compressor == null) {
                    source.reply(null)
                } else {
                    // The requested and EXIF rotations are added without being wrapped, so rotate
                    // 90 with EXIF 270 passes 360 to the compressor.
                    val cRotate = rotate + rotation
                    val os = ByteArrayOutputStream()

                    // Every path replies exactly once, with the bytes on success or null on any
                    // failure. Stack traces are printed only while CompressLogger.showLog is set,
                    // and the stream is closed after the reply.
                    try {
                        compressor.compress(context, bytes, os, cMinWidth, cMinHeight, quality, cRotate, keepExif, inSampleSize)
                        source.reply(os.toByteArray())
                    } catch (e: CompressError) {
                        if (CompressLogger.showLog) {
                            e.printStackTrace()
                        }
                        source.reply(null)
                    } catch (e: Exception) {
                        if (CompressLogger.showLog) {
                            e.printStackTrace()
                        }
                        source.reply(null)
                    } finally {
                        os.close()
                    }
                }
            }
            5 -> {
                // When the result is null, nothing is sent.
                val source = target as MethodChannel.Result?
                source?.success(payload as Serializable?)
            }
            6 -> {
                val holder = target as ComponentRegistry
                val identity = payload as ComponentIdentity
                // Each listener is called while holder.lock is held, so a listener that waits on
                // that lock from another thread can block here.
                synchronized(holder.lock) {
                    for (listener in holder.listeners) {
                        listener.onComplete(identity, false)
                    }
                }
            }
            7 -> {
                ((target as EngineHolder).launcher as ComponentHolder).stop(payload as ComponentRequest?, 3)
            }
            8 -> {
                (target as ResultSender).result.success(payload as ArrayList<*>?)
            }
            9 -> {
                val holder = target as BackInvokerRegistry?
                val callback = payload as BackInvokerCallback?
                BackInvokerRegistry.`_access$addObserverForBackInvoker`(holder, callback)
            }
            10 -> {
                val holder = target as List<EventListener>
                val iterator: Iterator<EventListener> = holder.iterator()

                // Every listener gets the same value. Because payload is cast inside the loop, an
                // empty list never casts it at all.
                while (iterator.hasNext()) {
                    val listener = iterator.next()
                    listener.onEvent((payload as EventPayload).value)
                }
            }
            11 -> {
                // From here on, except for kinds 20 and 21, each branch only casts both slots to
                // nullable types and forwards them to a static method, so null values reach that
                // method unchanged.
                val holder = target as UserMetadata?
                val entries = payload as List<String>?
                UserMetadata.b(holder, entries)
            }
            12 -> {
                val activity = target as FragmentActivity?
                val runnable = payload as Runnable?
                ActivityScope.a(activity, runnable)
            }
            13 -> {
                val activity = target as Activity?
                val runnable = payload as Runnable?
                ActivityScope.b(activity, runnable)
            }
            14 -> {
                val firestore = target as FirestoreClient?
                val tcs = payload as TaskCompletionSource<Void>?
                FirestoreClient.s(firestore, tcs)
            }
            15 -> {
                val firestore = target as FirestoreClient?
                val user = payload as User?
                FirestoreClient.u(firestore, user)
            }
            16 -> {
                val firestore = target as FirestoreClient?
                val promises = payload as List<TaskCompletionSource<Unit?>>?
                FirestoreClient.q(promises, firestore)
            }
            17 -> {
                val holder = target as DeviceCacheManager?
                val context = payload as Context?
                DeviceCacheManager.a(holder, context)
            }
            18 -> {
                val holder = target as AppStartTrace?
                val builder = payload as TraceMetric.Builder?
                AppStartTrace.b(holder, builder)
            }
            19 -> {
                val configUpdate = payload as ConfigUpdate?
                `RemoteConfigKt$configUpdates$1$registration$1`.a(target as RemoteConfigHolder?, configUpdate)
            }
            20 -> {
                val holder = target as WorkDatabase
                val workSpecDao = holder.workSpecDao()
                // The query selects ids of work rows whose state is not one of the listed codes,
                // and it takes no bind arguments, which is why acquire is given 0.
                val sql = "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5)"
                val statement = RoomQuery.acquire(0, sql)
                val roomDb = workSpecDao.database
                // The check that no suspending transaction is in progress runs before the query is
                // issued.
                roomDb.assertNotSuspendingTransaction()
                val cursor = CursorQueryHelper.query(roomDb, statement, false)

                val ids: MutableList<String>
                try {
                    // The list is sized from the cursor's row count. All ids are collected before
                    // any cancel runs, so the cursor is already closed while work is being
                    // cancelled.
                    ids = ArrayList(cursor.count)

                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0))
                    }
                } finally {
                    // The cursor and statement are released even when reading a row throws, and
                    // the exception then propagates before any cancel happens.
                    cursor.close()
                    statement.release()
                }

                val iterator = ids.iterator()
                val workTaskHolder = payload as WorkTaskHolder
                while (iterator.hasNext()) {
                    WorkTagUtil.cancel(workTaskHolder, iterator.next())
                }

                // The current time is stored under "last_cancel_all_time_ms" only after every
                // collected id has been passed to cancel.
                val entry = WorkProgressEntry("last_cancel_all_time_ms", System.currentTimeMillis())
                holder.preferenceDao().insert(entry)
            }
            21 -> {
                // The payload must be a non-null UUID; its string form is the id passed to the
                // same cancel call that kind 20 makes for each row.
                val id = (payload as UUID).toString()
                WorkTagUtil.cancel(target as WorkTaskHolder?, id)
            }
            22 -> {
                val backgroundService = target as BackgroundService?
                val args = payload as JSONObject?
                BackgroundService.a(backgroundService, args)
            }
            23 -> {
                val plugin = target as FlutterFirebaseAuthPlugin?
                val taskCompletionSource = payload as TaskCompletionSource<Boolean?>?
                FlutterFirebaseAuthPlugin.M(plugin, taskCompletionSource)
            }
            24 -> {
                val completionSource = payload as TaskCompletionSource<Map<String, Any?>?>?
                FlutterFirebaseCorePlugin.m(completionSource, target as String?)
            }
            25 -> {
                val plugin = target as FirebaseRemoteConfigPlugin?
                val promise = payload as TaskCompletionSource<Boolean?>?
                FirebaseRemoteConfigPlugin.h(plugin, promise)
            }
            26 -> {
                val keys = payload as ArrayList<String>?
                `FirebaseRemoteConfigPlugin$onListen$1`.a(target as EventChannel.EventSink?, keys)
            }
            27 -> {
                val firebaseFirestorePlugin = target as FlutterFirebaseFirestorePlugin?
                val taskCompletionSource = payload as TaskCompletionSource<Void>?
                FlutterFirebaseFirestorePlugin.G(firebaseFirestorePlugin, taskCompletionSource)
            }
            28 -> {
                // target carries a boxed Boolean here instead of an object, and the result
                // callback travels in payload.
                val enabled = target as Boolean?
                val result = payload as GeneratedAndroidFirebaseFirestore.Result<Void>?
                FlutterFirebaseFirestorePlugin.P(enabled, result)
            }
            else -> {
                // Any kind not listed above, including negative values and values above 28, ends
                // up in this branch.
                val builder = target as PerformanceHolder?
                val plugin = payload as FlutterFirebasePerformancePlugin?
                FlutterFirebasePerformancePlugin.h(builder, plugin)
            }
        }
    }
}
