package binding

import connection.ConnectionLimit

/** A connection's binding, with the limit it runs under. */
class ConnectionHandle(@JvmField val limit: ConnectionLimit)
