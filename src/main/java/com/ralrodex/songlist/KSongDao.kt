/*
 * Room access to the ksong table: bulk insert, full read, full delete, and a whole-list swap built
 * from the delete and the insert.
 */
package com.ralrodex.songlist

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface KSongDao {
    /**
     * With REPLACE, a song whose id already exists overwrites the stored row instead of making the
     * insert fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSongs(songs: List<KSong>)

    @Query("SELECT * FROM ksong")
    fun getAllSongs(): List<KSong>

    @Query("DELETE FROM ksong")
    fun deleteAll()

    /**
     * The delete and the insert run in one transaction, so a failure partway through rolls back
     * the delete as well.
     */
    @Transaction
    fun replaceAllSongs(songs: List<KSong>) {
        deleteAll()
        insertSongs(songs)
    }

}
