package connection

/** One connection; onStateChanged runs each time its state is stored or refreshed. */
class ConnectionEntry(@JvmField val onStateChanged: Runnable) {
    @JvmField var state: ConnectionState? = null
}
