package work

/** One stored preference of the work database: a key and its long value. */
class WorkProgressEntry(@JvmField val key: String, @JvmField val value: Long?)
