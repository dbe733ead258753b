/*
 * Carries metadata, queue and transport commands between framework media sessions and their
 * controllers inside the test process, registered through robolectric.properties. Each session
 * shadow records itself in a static identity map, keyed by the binder held in its token, once the
 * real constructor has run. Each controller shadow stores that same key and joins a shared list.
 * setMetadata pushes to the controllers whose key matches, and controllers read metadata and queue
 * back from the session found by their token. Transport controls find the session for their
 * controller and call the callback the app set on it. A controller can only find a session that
 * was constructed through the shadowed constructor.
 */
package ca.prirato.mantooqapp.host

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.util.Collections
import java.util.IdentityHashMap

/*
 * The host's part of Android's media session service. Under Robolectric no system service carries
 * state and commands between a media session and its controllers; these shadows do it in-process:
 * a session's metadata and queue reach its controllers (and their callbacks), and transport
 * controls reach the session's callback. They are registered in robolectric.properties.
 */

@Implements(MediaSession::class)
class ShadowSystemMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession
    /**
     * Hold what the real session would have handed to the system service, so controllers can read
     * it back.
     */
    private var metadata: MediaMetadata? = null
    private var queue: List<MediaSession.QueueItem>? = null
    private var queueTitle: CharSequence? = null

    /** MediaSessionCompat builds its framework session with this constructor. */
    @Implementation
    protected fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?) {
        // The real constructor runs first through the @Direct reflector, so the session and its
        // token exist before the token's binder is used as the key.
        reflector(SessionReflector::class.java, session).__constructor__(context, tag, sessionInfo)
        sessions[keyOf(session.sessionToken)] = this
    }

    @ForType(MediaSession::class)
    internal interface SessionReflector {
        @Direct
        fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?)
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        this.metadata = metadata
        // Only controllers already registered for this session's binder are told. A controller
        // created later still reads the stored value through getMetadata.
        controllersOf(session.sessionToken).forEach { it.executeOnMetadataChanged(metadata) }
    }

    @Implementation
    protected fun setQueue(queue: List<MediaSession.QueueItem>?) {
        // Unlike metadata, the queue is only stored: controllers see it on their next getQueue,
        // without any callback.
        this.queue = queue
    }

    @Implementation
    protected fun setQueueTitle(title: CharSequence?) {
        queueTitle = title
    }

    fun metadata() = metadata

    fun queue() = queue

    fun queueTitle() = queueTitle

    /** The callback the app set on the session, as the system calls it. */
    fun callback(): MediaSession.Callback? = getField<Any?>(session, "mCallback")?.let { getField(it, "mCallback") }

    companion object {
        /**
         * An identity map, because the key is the binder object itself and lookups compare by
         * identity rather than by equals.
         */
        private val sessions = Collections.synchronizedMap(IdentityHashMap<Any, ShadowSystemMediaSession>())
        private val controllers = Collections.synchronizedList(mutableListOf<ShadowSystemMediaController>())

        /**
         * Sessions and controllers are matched through this binder field, so a lookup does not
         * depend on which Token instance the caller holds.
         */
        fun keyOf(token: MediaSession.Token): Any = getField(token, "mBinder")

        fun of(token: MediaSession.Token): ShadowSystemMediaSession? = sessions[keyOf(token)]

        /**
         * A synchronized list still needs its lock held while it is iterated, which is what filter
         * does here.
         */
        fun controllersOf(token: MediaSession.Token) = synchronized(controllers) {
            controllers.filter { it.key === keyOf(token) }
        }

        fun addController(controller: ShadowSystemMediaController) = controllers.add(controller)
    }
}

@Implements(MediaController::class)
class ShadowSystemMediaController : ShadowMediaController() {
    var key: Any? = null
    private var token: MediaSession.Token? = null

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        // The stock shadow is set up first, and then this controller records its token and key and
        // registers itself for metadata pushes.
        super.__constructor__(context, token)
        this.token = token
        key = ShadowSystemMediaSession.keyOf(token)
        ShadowSystemMediaSession.addController(this)
    }

    /**
     * Null when no token is set or when the token's session was never registered here; the getters
     * then return null.
     */
    private fun session() = token?.let { ShadowSystemMediaSession.of(it) }

    @Implementation
    override fun getMetadata(): MediaMetadata? = session()?.metadata()

    @Implementation
    protected fun getQueue(): List<MediaSession.QueueItem>? = session()?.queue()

    @Implementation
    protected fun getQueueTitle(): CharSequence? = session()?.queueTitle()
}

@Implements(MediaController.TransportControls::class)
class ShadowSystemTransportControls {
    @RealObject
    private lateinit var controls: MediaController.TransportControls

    /**
     * TransportControls is an inner class, so its outer MediaController is read from the synthetic
     * this$0 field. Without a registered session or callback, the command is dropped.
     */
    private fun send(command: (MediaSession.Callback) -> Unit) {
        val controller: MediaController = getField(controls, "this$0")
        ShadowSystemMediaSession.of(controller.sessionToken)?.callback()?.let(command)
    }

    /**
     * Each control calls the same-named method on the session's callback, with its arguments
     * passed unchanged.
     */
    @Implementation protected fun play() = send { it.onPlay() }
    @Implementation protected fun pause() = send { it.onPause() }
    @Implementation protected fun stop() = send { it.onStop() }
    @Implementation protected fun skipToNext() = send { it.onSkipToNext() }
    @Implementation protected fun skipToPrevious() = send { it.onSkipToPrevious() }
    @Implementation protected fun fastForward() = send { it.onFastForward() }
    @Implementation protected fun rewind() = send { it.onRewind() }
    @Implementation protected fun seekTo(pos: Long) = send { it.onSeekTo(pos) }
    @Implementation protected fun skipToQueueItem(id: Long) = send { it.onSkipToQueueItem(id) }
    @Implementation protected fun setPlaybackSpeed(speed: Float) = send { it.onSetPlaybackSpeed(speed) }
    @Implementation protected fun playFromMediaId(mediaId: String?, extras: Bundle?) = send { it.onPlayFromMediaId(mediaId, extras) }
    @Implementation protected fun sendCustomAction(action: String, args: Bundle?) = send { it.onCustomAction(action, args) }
}
