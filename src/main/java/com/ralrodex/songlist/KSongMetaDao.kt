/*
 * Key/value access to ksongmeta, where REPLACE turns an insert on an existing key into an
 * overwrite.
 */
package com.ralrodex.songlist

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface KSongMetaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setValue(ksm : KSongMeta)

    @Query("SELECT * FROM ksongmeta WHERE key = :key")
    fun getValue(key : String): KSongMeta
}
