// Stands in for WorkManager's androidx.work.impl.WorkDatabase (a Room database): the work table workspec
// (id, state) and the Preference table, kept in the Android SQLite database it is given.
package androidx.work.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import work.WorkProgressEntry;

public class WorkDatabase {
    private final SQLiteDatabase db;

    public WorkDatabase(SQLiteDatabase db) {
        this.db = db;
        db.execSQL("CREATE TABLE IF NOT EXISTS workspec (id TEXT NOT NULL PRIMARY KEY, state INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Preference (`key` TEXT NOT NULL PRIMARY KEY, long_value INTEGER)");
    }

    public WorkSpecDao workSpecDao() {
        return new WorkSpecDao();
    }

    public PreferenceDao preferenceDao() {
        return new PreferenceDao();
    }

    /** This stand-in runs no suspending transactions, so no call can be inside one. */
    public void assertNotSuspendingTransaction() {
    }

    public Cursor query(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public SQLiteStatement compileStatement(String sql) {
        return db.compileStatement(sql);
    }

    public final class WorkSpecDao {
        public WorkDatabase getDatabase() {
            return WorkDatabase.this;
        }
    }

    public final class PreferenceDao {
        public void insert(WorkProgressEntry entry) {
            db.execSQL("INSERT OR REPLACE INTO Preference (`key`, long_value) VALUES (?, ?)", new Object[] {entry.key, entry.value});
        }
    }
}
