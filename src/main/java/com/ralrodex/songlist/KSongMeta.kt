/*
 * Key/value row in ksongmeta; the key is the primary key, so each key holds one value.
 */
package com.ralrodex.songlist

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "ksongmeta")
data class KSongMeta(@PrimaryKey var key: String, var value: String)
