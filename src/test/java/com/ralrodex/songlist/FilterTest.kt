/*
 * Checks, through the running MainActivity, how the song list filters, sorts and labels its
 * fast-scroll sections. Before each test, start clears the database, stores four songs off the
 * main thread, launches the activity and waits for all four rows. Each test then changes the
 * search text, check boxes or radio buttons and reads back the titles that are laid out.
 */
package com.ralrodex.songlist

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilterTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        val repository = freshRepository()
        offMain {
            repository.setSongs(listOf(song("help", "Beatles"), song("Vivo per lei", "bocelli", "Italian", true),
                song("Islands", "Parton", duet = true), song("La Bamba", "Valens", "Spanish")))
        }
        activity = launch()
        // Rows arrive asynchronously after the database read, so this waits for all four before
        // any test runs.
        waitUntil { shownTitles(activity).size == 4 }
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun searchMatchesTitleOrArtistAndLosingFocusHidesTheKeyboard() {
        val search = activity.findViewById<SearchView>(R.id.searchView)
        val keyboard = activity.getSystemService(InputMethodManager::class.java)
        search.requestFocus()
        keyboard.showSoftInput(search.findFocus(), 0)

        // Padding and capitals are ignored: only Parton's artist matches, so Islands is the single
        // row.
        search.setQuery("  PARTON ", false)
        assertEquals(listOf("Islands"), shownTitles(activity))
        search.setQuery("vivo", false)
        assertEquals(listOf("Vivo per lei"), shownTitles(activity))
        search.setQuery("", false)
        assertEquals(4, shownTitles(activity).size)

        // Moving focus off the search box is expected to close the soft keyboard that was shown
        // earlier.
        activity.findViewById<View>(R.id.cbOnlyDuet).requestFocus()
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
    }

    @Test
    fun duetAndNonEnglishFiltersCombine() {
        click(R.id.cbOnlyDuet)
        // Duet keeps the two duets in the default artist order, bocelli before Parton. Adding
        // non-English drops Islands, and clearing duet brings back La Bamba.
        assertEquals(listOf("Vivo per lei", "Islands"), shownTitles(activity))
        click(R.id.cbNonEnglish)
        assertEquals(listOf("Vivo per lei"), shownTitles(activity))
        click(R.id.cbOnlyDuet)
        assertEquals(listOf("Vivo per lei", "La Bamba"), shownTitles(activity))
    }

    @Test
    fun sortByTitleOrArtistIgnoringCaseWithFilters() {
        // The default order is by artist ignoring case: Beatles, bocelli, Parton, Valens.
        assertEquals(listOf("help", "Vivo per lei", "Islands", "La Bamba"), shownTitles(activity))
        click(R.id.radioTitle)
        assertEquals(listOf("help", "Islands", "La Bamba", "Vivo per lei"), shownTitles(activity))
        click(R.id.cbOnlyDuet)
        assertEquals(listOf("Islands", "Vivo per lei"), shownTitles(activity))
        click(R.id.radioArtist)
        assertEquals(listOf("Vivo per lei", "Islands"), shownTitles(activity))
    }

    @Test
    fun fastScrollShowsTheFirstLetterOfTheSortField() {
        val list = activity.findViewById<FastScrollRecyclerView>(R.id.vwSongList)
        // Progress 0 and 1 give the sections of the first and last rows: Beatles and Valens start
        // with B and V. Sorted by title, help keeps its lowercase h.
        assertEquals(listOf("B", "V"), listOf(0f, 1f).map { list.scrollToPositionAtProgress(it) })
        click(R.id.radioTitle)
        // Called only to idle the looper and lay the list out again after the sort change.
        shownTitles(activity)
        assertEquals(listOf("h", "V"), listOf(0f, 1f).map { list.scrollToPositionAtProgress(it) })
    }
}
