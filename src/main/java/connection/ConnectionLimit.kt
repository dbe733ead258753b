package connection

/** The limit a bound connection runs under; an inactive limit no longer keeps its connection. */
class ConnectionLimit(@Volatile @JvmField var active: Boolean) {
    fun isActive(): Boolean = active
}
