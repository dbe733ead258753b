package connection

import binding.ConnectionHandle

/** A state a connection can take: its id, its handle if bound, and what runs before it is applied. */
class ConnectionState(private val id: Any?, @JvmField val handle: ConnectionHandle?, @JvmField val onApply: Runnable) {
    fun id(): Any? = id
}
