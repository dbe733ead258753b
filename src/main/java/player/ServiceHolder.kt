package player

import bridge.dispatch.ChannelHolder
import source.ConnectionKey

/** Holds the player service's state: who gets its tasks, and the status of its current connection. */
class ServiceHolder : ChannelHolder {
    @JvmField val state = State()

    class State {
        @JvmField val listeners = Listeners()
        @JvmField val statusHolder = StatusHolder()
    }

    /** Sends each code and task to every added listener, in the order they were added. */
    class Listeners {
        private val listeners = ArrayList<(Int, ServiceTask) -> Unit>()

        fun add(listener: (Int, ServiceTask) -> Unit) {
            listeners.add(listener)
        }

        fun send(code: Int, task: ServiceTask) {
            for (listener in listeners) {
                listener(code, task)
            }
        }
    }

    /** Tracks the current connection. */
    class Tracker {
        @Volatile @JvmField var current: ConnectionKey? = null
    }

    /** The status of one connection, as sent to the status listeners. */
    class StatusEntry(@JvmField val key: ConnectionKey) {
        @Volatile @JvmField var code: Int = 0
    }

    /**
     * Sends status entries with a code to every added listener, together with the callback that
     * the listener runs once it has handled the entry.
     */
    class StatusHolder {
        @JvmField val tracker = Tracker()
        private val listeners = ArrayList<(StatusEntry, Int, Runnable) -> Unit>()

        fun add(listener: (StatusEntry, Int, Runnable) -> Unit) {
            listeners.add(listener)
        }

        fun createEntry(key: ConnectionKey): StatusEntry = StatusEntry(key)

        fun send(entry: StatusEntry, code: Int, callback: Runnable) {
            for (listener in listeners) {
                listener(entry, code, callback)
            }
        }
    }
}
