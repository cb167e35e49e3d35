/*
 * Room database holding the song and metadata tables, built lazily as one instance for the whole
 * process. Callers get it through getDatabase and reach each table through its DAO accessor.
 */
package com.ralrodex.songlist

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Version 2 has no auto migrations, so when the stored schema does not match, the destructive
 * fallback in the builder drops the tables and recreates them.
 */
@Database(entities = [KSong::class, KSongMeta::class], version = 2,
    autoMigrations = [],
    exportSchema = true)
abstract class KSongDatabase : RoomDatabase() {
    abstract fun songDao(): KSongDao

    abstract fun metaDao(): KSongMetaDao

    companion object {
        /**
         * Volatile makes a write to INSTANCE by one thread visible to the unlocked read in
         * getDatabase.
         */
        @Volatile
        private var INSTANCE: KSongDatabase? = null

        fun getDatabase(context: Context): KSongDatabase {
            // Returns the cached instance when it is set, and otherwise builds a new one under the
            // companion's lock.
            return INSTANCE ?: synchronized(this) {
                // The application context lets this long-lived instance avoid holding on to a
                // shorter-lived context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    KSongDatabase::class.java,
                    "csv.sqlite"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
