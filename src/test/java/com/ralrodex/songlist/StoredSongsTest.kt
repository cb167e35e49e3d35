/*
 * Checks KSongDatabaseRepository directly, and the list MainActivity shows at start with no server
 * to reply, since launch points the app at a closed port. Stored songs appear sorted by artist
 * ignoring case, setSongs replaces rather than appends, and the version reads empty until set and
 * then gives the last value.
 */
package com.ralrodex.songlist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoredSongsTest {

    @Test
    fun startShowsStoredSongsSortedByArtist() {
        val repository = freshRepository()
        offMain { repository.setSongs(listOf(song("Zebra", "beta", notes = "key of C"), song("Apple", "Gamma"), song("Mango", "alpha"))) }

        val activity = launch()
        waitUntil { shownTitles(activity).size == 3 }

        // alpha, beta, Gamma: the lowercase names do not sort after the capitalised one.
        assertEquals(listOf("Mango", "Zebra", "Apple"), shownTitles(activity))
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_loading_complete)))
    }

    @Test
    fun replaceAllSongsReplacesTheWholeList() {
        val repository = freshRepository()
        offMain { repository.setSongs(listOf(song("Old one", "A"), song("Old two", "B"))) }
        offMain { repository.setSongs(listOf(song("New", "C"))) }

        assertEquals(listOf("New"), offMain { repository.getSongs() }.map { it.title })
    }

    @Test
    fun versionIsEmptyUntilSetThenTheOneSet() {
        val repository = freshRepository()
        assertEquals("", offMain { repository.getVersion() })

        // Two writes check that the second overwrites the first rather than being ignored.
        offMain { repository.setVersion("7") }
        offMain { repository.setVersion("8") }
        assertEquals("8", offMain { repository.getVersion() })
    }
}
