package database

import android.database.Cursor
import androidx.work.impl.WorkDatabase
import room.RoomQuery

object CursorQueryHelper {
    /**
     * Runs the query on the database and returns SQLite's cursor over its rows. maybeCopy is
     * Room's ask for an in-memory copy; this helper makes none.
     */
    @JvmStatic
    fun query(db: WorkDatabase, query: RoomQuery, maybeCopy: Boolean): Cursor {
        return db.query(query.sql, query.args)
    }
}
