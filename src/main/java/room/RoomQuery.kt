package room

/** A SQL statement with room for its arguments, acquired for one query and released after it. */
class RoomQuery private constructor(@JvmField val sql: String, argCount: Int) {
    @JvmField val args: Array<String?> = arrayOfNulls(argCount)

    /** Drops the bound arguments once the query is done. */
    fun release() {
        args.fill(null)
    }

    companion object {
        @JvmStatic
        fun acquire(argCount: Int, sql: String): RoomQuery = RoomQuery(sql, argCount)
    }
}
