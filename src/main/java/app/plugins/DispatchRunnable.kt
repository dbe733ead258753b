/*
 * run switches on kind, casts first, second and third to the types that branch expects, and does
 * that branch's work on the calling thread; a value of the wrong class for its kind fails its cast
 * with ClassCastException. Kinds 1 and 2 complete a CallbackToFutureAdapter completer from a
 * callable unless a flag is set, kind 0 starts an EmojiCompat font load, kinds 3 and 4 finish or
 * start a component, kinds 5 and 6 touch views and fragments, and the rest hand the values to
 * static helpers of Firebase and Flutter plugin classes. Nothing is returned, so results travel
 * only through the objects passed in.
 */
package app.plugins

import components.ComponentInstance
import components.ComponentRegistry
import components.ComponentRequest
import resolvers.ComponentIdResolver
import callbacks.EmojiCompatCallback
import fonts.FontRequestHolder
import support.ComponentHolder
import support.ComponentIdentity
import support.ComponentOptions
import support.FontProviderLookup

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.G0_2
import androidx.fragment.app.G_2
import androidx.fragment.app.e_2
import androidx.fragment.app.m_2

import com.google.android.gms.common.util.BiConsumer
import com.google.common.util.concurrent.ListenableFuture
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.auth.User
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.model.mutation.MutationBatch
import com.google.firebase.firestore.model.mutation.MutationResult
import com.google.firebase.firestore.util.AsyncQueue
import com.google.firebase.perf.session.PerfSession
import com.google.firebase.perf.session.SessionManager
import com.google.firebase.perf.transport.TransportManager
import com.google.firebase.perf.v1.ApplicationProcessState
import com.google.firebase.perf.v1.GaugeMetric
import com.google.firebase.perf.v1.NetworkRequestMetric
import com.google.firebase.perf.v1.TraceMetric
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler

import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore
import io.flutter.plugins.firebase.functions.FlutterFirebaseFunctionsPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

// Runs one of several deferred tasks, chosen by [kind], on up to three captured values.
class DispatchRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
    ) : Runnable {
    /**
     * Builds a kind-2 task with token as first, completer as second and callable as third, so run
     * invokes callable only while token is still false and passes its result or throwable to
     * completer.
     */
    constructor(token: AtomicBoolean, completer: CallbackToFutureAdapter.Completer<Any?>, callable: () -> Any?) : this(token,completer,callable, 2)
        
        override fun run() {
            when (kind) {
                // Kinds 1 and 2 do the same work; 2 is the one the secondary constructor picks.
                1->{
                    val completer=second as CallbackToFutureAdapter.Completer<Any?>
                    val callable=third as () -> Any?
                    if (!(first as AtomicBoolean).get()) {
                        // If the AtomicBoolean already reads true when run starts, the callable is
                        // never invoked and this task leaves the completer untouched.
                        try {
                            // A result goes to set, and anything thrown goes to setException, so
                            // the completer is always told one way or the other.
                            completer.set(callable.invoke())
                        } catch (t:Throwable) {
                            completer.setException(t)
                        }
                    }
                }
                2->{
                    val completer=second as CallbackToFutureAdapter.Completer<Any?>
                    val callable=third as () -> Any?
                    if (!(first as AtomicBoolean).get()) {
                        try {
                            completer.set(callable.invoke())
                        } catch (t:Throwable) {
                            completer.setException(t)
                        }
                    }
                }
                // first must be a FontRequestHolder, second the EmojiCompatCallback and third the
                // executor the load will use; any failure reaches callback.onFailed in the catch
                // below.
                0->{
                    val callback=second as EmojiCompatCallback
                    val emojiExecutor=third as ThreadPoolExecutor
                    val fontRequestHolder=first as FontRequestHolder
                    try {
                        val provider=FontProviderLookup.find(fontRequestHolder.request)
                        // A missing provider is thrown here so that it takes the same catch path
                        // as any error from the lookup or the load.
                        if (provider==null)throw RuntimeException("EmojiCompat font provider not available on this device.")
                        val processor = provider.processor
                        // The executor is written while holding processor.lock, so the write
                        // cannot interleave with any other block synchronized on that same lock.
                        synchronized(processor.lock) {
                            processor.executor=emojiExecutor
                        }
                        provider.processor.load(ProcessorCallback(callback,emojiExecutor))
                    } catch(e:Throwable) {
                        // Any throwable from the lookup, the lock block or load is reported to
                        // onFailed, and then the executor is shut down, after which it accepts no
                        // new tasks, though ones already queued still run.
                        callback.onFailed(e)
                        emojiExecutor.shutdown()
                    }
                }
                // first is the ComponentRegistry, second the future to wait on and third the
                // instance whose work that future tracked.
                3->{
                    val registry=first as ComponentRegistry
                    val task=third as ComponentInstance;
                    val future=second as ListenableFuture<*>
                    // success starts true and stays true when get is interrupted or the future
                    // completed with an exception, so in those cases listeners are told the work
                    // succeeded.
                    var success=true;
                    try{
                        // get blocks this thread until the future is done, and its value must be a
                        // Boolean for the cast to pass.
                        success=(future.get() as Boolean)

                    }catch(e:InterruptedException){
                        // the default result is kept
                    }catch(e:ExecutionException){
                        // the default result is kept
                    }
                    // Removal and notification both happen under registry.lock, so no other block
                    // synchronized on that lock can run between the two steps.
                    synchronized(registry.lock) {
                        val componentName: ComponentIdentity = ComponentIdResolver.identityOf(task.spec)
                        val asyncComponentName = componentName.id
                        val component = registry.getInstance(asyncComponentName)
                        // The === check compares identity, so the entry is removed only if the
                        // registry still holds this very instance under the id; another instance
                        // stored since under the same id is kept, and listeners are told either
                        // way.
                        if (component === task) {
                            registry.remove(asyncComponentName)
                        }
                        for (listener in registry.listeners){
                            listener.onFinished(componentName, success)
                        }
                    }

                }
                // Starts through the registry of the ComponentHolder in first, with second as the
                // request and third as the options.
                4->{
                    (first as ComponentHolder).registry.start(second as ComponentRequest,third as ComponentOptions)
                }
                5->{
                    val parent=first as ViewGroup
                    val effect=third as e_2
                    // The view transition on the parent ends before c runs on the effect.
                    parent.endViewTransition(second as View)
                    effect.c.a.c(effect)
                }
                // controller.o picks which fragment's enterTransitionCallback is read: when true,
                // the one reached from second; otherwise, the one from first.
                6->{
                    val controller = third as m_2
                    val inFragment: G_2 = (first as G0_2).c
                    val outFragment: G_2 = (second as G0_2).c
                    if (controller.o) {
                        outFragment.enterTransitionCallback
                    } else {
                        inFragment.enterTransitionCallback
                    }
                }
                // From here on, each branch passes first, second and third, in that order, to one
                // static method of the named class; every cast is to a nullable type, so a null
                // value goes through to that method unchanged.
                7->{
                    CrashlyticsCore.i(first as CrashlyticsCore?, second as Throwable?, third as Map<*,*>?)
                    }
                 8->{

                     AsyncEventListener.a(first as AsyncEventListener<Any?>?, second, third as FirebaseFirestoreException?)
                    }
                9->{
                    FirestoreClient.c(first as FirestoreClient?, second as BundleReader?, third as LoadBundleTask?)
                    }
                10->{
                    FirestoreClient.e(first as FirestoreClient?, second as List<MutationBatch>?, third as TaskCompletionSource<List<MutationResult>>?)
                    }
                11->{
                    FirestoreClient.i(first as FirestoreClient?, second as String?, third as TaskCompletionSource<Map<User,MutableList<MutationBatch>>>?)
                    }
                12 -> {
                   AsyncQueue.b(first as Runnable?, second as Array<Throwable>?, third as Semaphore?)
                }
                13 -> {
                    AsyncQueue.c(first as Callable<Any?>?, second as Executor?, third as TaskCompletionSource<Any?>?)
                }
                14->{
                    val sessionManager=first as SessionManager?
                    SessionManager.a(sessionManager, second as Context?, third as PerfSession?)
                    }
                15->{
                    // Kinds 15 to 17 each hand one kind of metric to TransportManager, with an
                    // ApplicationProcessState third: gauge, trace and network request metrics in
                    // turn.
                    TransportManager.f(first as TransportManager?, second as GaugeMetric?, third as ApplicationProcessState?)
                    }
                16->{
                    TransportManager.c(first as TransportManager?, second as TraceMetric?, third as ApplicationProcessState?)
                    }
                17->{
                    TransportManager.d(first as TransportManager?, second as NetworkRequestMetric?, third as ApplicationProcessState?)
                    }
                18->{
                    ConfigGetParameterHandler.a(first as BiConsumer<String, ConfigContainer>?, second as String?, third as ConfigContainer?)
                    }
                19->{
                    FlutterFirebaseAnalyticsPlugin.d(first as FlutterFirebaseAnalyticsPlugin?, second as String?, third as TaskCompletionSource<Void>?)
                    }
                20->{
                    FlutterFirebaseAuthUser.F(first as GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp?, second as GeneratedAndroidFirebaseAuth.Result<Map<String,Any?>>?, third as Boolean?)
                    }
                21 -> {
                   FlutterFirebaseCorePlugin.n(first as FlutterFirebaseCorePlugin?, second as FirebaseApp?, third as TaskCompletionSource<List<*>>?)
                }
                22 -> {
                   // Unlike its neighbours, kind 22 carries the TaskCompletionSource second and
                   // the FirebaseApp third, so callers must store them in that order.
                   FlutterFirebaseCrashlyticsPlugin.e(first as FlutterFirebaseCrashlyticsPlugin?, second as TaskCompletionSource<*>?, third as FirebaseApp?)
                }
                23 -> {
                   FirebaseRemoteConfigPlugin.i(first as Map<*,*>?, second as FirebaseRemoteConfig?, third as TaskCompletionSource<Any?>?)
                }
                24 -> {
                   FirebaseRemoteConfigPlugin.f(first as FirebaseApp?, second as FirebaseRemoteConfigPlugin?, third as TaskCompletionSource<Void?>?)
                }
                25 -> {
                   // Kinds 25 to 27 share the Firestore app first and a Result<Void> third, and
                   // differ only in the second value: a list, a cache index request or a string.
                   FlutterFirebaseFirestorePlugin.H(first as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?, second as List<*>?, third as GeneratedAndroidFirebaseFirestore.Result<Void>?)
                }
                26 -> {
                   FlutterFirebaseFirestorePlugin.y(first as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?, second as GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest?, third as GeneratedAndroidFirebaseFirestore.Result<Void>?)
                }
                27 -> {
                   FlutterFirebaseFirestorePlugin.L(first as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?, second as String?, third as GeneratedAndroidFirebaseFirestore.Result<Void>?)
                }
                28 -> {
                   FlutterFirebaseFunctionsPlugin.b(first as FlutterFirebaseFunctionsPlugin?, second as Map<*,*>?, third as TaskCompletionSource<*>?)
                }
                else->{
                   // else takes every kind not listed above, including negative values and
                   // anything over 28, so an unknown kind still runs the messaging helper, and
                   // only its casts can stop it.
                   FlutterFirebaseMessagingPlugin.p(first as FlutterFirebaseMessagingPlugin?, second as Map<*,*>?, third as TaskCompletionSource<Map<*,*>>?)
                }
            }
         }

                
        
    
}
