/*
 * Declares the Room database for the observation and evidence draft tables and hands out one
 * shared instance per process through getInstance. Double-checked locking on INSTANCE makes
 * threads racing on the first call build the database only once.
 */
package ro.rensavex.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ro.rensavex.app.data.local.dao.EvidenceDraftDao
import ro.rensavex.app.data.local.dao.ObservationDraftDao
import ro.rensavex.app.data.local.entity.EvidenceDraftEntity
import ro.rensavex.app.data.local.entity.ObservationDraftEntity

/** Local queue of observation and evidence drafts. */
@Database(
    entities = [ObservationDraftEntity::class, EvidenceDraftEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun observationDraftDao(): ObservationDraftDao
    abstract fun evidenceDraftDao(): EvidenceDraftDao

    companion object {
        /**
         * Volatile, so a thread that skips the synchronized block still sees a fully built
         * instance.
         */
        @Volatile private var INSTANCE: AppDatabase? = null
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again inside the lock because another thread may have built the database
                // while this one waited.
                INSTANCE ?: Room.databaseBuilder(
                    // App-scoped DB; avoids leaking an Activity.
                    context.applicationContext,
                    AppDatabase::class.java,
                    "observator_slanic.db",
                )
                    // Databases at schema version 1 are dropped and recreated instead of migrated.
                    .fallbackToDestructiveMigrationFrom(1)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
