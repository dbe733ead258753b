package cancel

import scheduler.WorkTaskHolder

object WorkTagUtil {
    /** WorkManager's state number for cancelled work. */
    private const val CANCELLED = 5L

    /** Cancels the work with the id: its stored state becomes cancelled. */
    @JvmStatic
    fun cancel(holder: WorkTaskHolder?, id: String) {
        holder!!.database.compileStatement("UPDATE workspec SET state = ? WHERE id = ?").use {
            it.bindLong(1, CANCELLED)
            it.bindString(2, id)
            it.executeUpdateDelete()
        }
    }
}
