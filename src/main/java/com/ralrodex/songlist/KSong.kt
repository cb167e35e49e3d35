/*
 * Song record that is both a Room row in the ksong table and a kotlinx-serializable object, so one
 * class serves storage and encoding.
 */
package com.ralrodex.songlist

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded field names are single letters, while id keeps its name and defaults to 0, so Room
 * assigns a new id on insert.
 */
@Serializable
@Entity(tableName = "ksong")
data class KSong (
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    @SerialName("t") var title: String,
    @SerialName("a") var artist: String,
    @SerialName("l") var language: String,
    @SerialName("d") var duet: Boolean,
    @SerialName("n") var notes: String)
