/*
 * Wraps the DAOs: it reads songs and replaces the whole list, and it keeps a version string as a
 * metadata row under a fixed key.
 */
package com.ralrodex.songlist

class KSongDatabaseRepository(private val database: KSongDatabase) {

    fun getSongs(): List<KSong> {
        return database.songDao().getAllSongs()
    }

    fun setSongs(songs: List<KSong>) {
        database.songDao().replaceAllSongs(songs)
    }

    fun setVersion(newVersion: String) {
        database.metaDao().setValue(KSongMeta("songListVersion", newVersion))
    }
    /**
     * Any exception thrown by the lookup, or while reading its value, is caught, and an empty
     * string is returned.
     */
    fun getVersion(): String {
        var sVersion: String = ""
        try {
            sVersion = database.metaDao().getValue("songListVersion").value
        } catch (e: Exception) {
            sVersion = ""
        }

        return sVersion
    }
}
