package scheduler

import androidx.work.impl.WorkDatabase

/** Holds the database that the scheduled work is stored in. */
class WorkTaskHolder(@JvmField val database: WorkDatabase)
