package connection

/** The active and pending connections, and the connections by id. */
class ConnectionPool {
    @JvmField val active: MutableSet<ConnectionEntry> = HashSet()
    @JvmField val pending: MutableSet<ConnectionEntry> = HashSet()
    @JvmField val byId: MutableMap<Any?, ConnectionEntry> = HashMap()

    /** Tells the entry that its state is current again. */
    fun refresh(entry: ConnectionEntry) {
        entry.onStateChanged.run()
    }
}
