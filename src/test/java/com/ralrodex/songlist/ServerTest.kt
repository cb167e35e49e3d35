/*
 * Runs the app against SongListServer on loopback to check downloading, storing and refreshing the
 * song list and updating the app. serve writes the given JSON to a temp file and points the app at
 * a new server through the songlist.server property, which launch then keeps. stop closes that
 * server and clears the property after each test, and can be called mid-test to serve a different
 * APK version code. The server re-reads its files on each request, so rewriting songFile changes
 * what the next call returns.
 */
package com.ralrodex.songlist

import android.content.pm.PackageInstaller
import com.ralrodex.songlist.stubs.SongListServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val songFile = File.createTempFile("songs", ".json")
    /**
     * Null when a test never called serve, so stop then only clears the property.
     */
    private var server: SongListServer? = null

    /**
     * Unless a test passes one, the APK download answers with the song file's own bytes, and the
     * remote version code is 1.
     */
    private fun serve(json: String, apk: File = songFile, apkVersionCode: Int = 1) {
        songFile.writeText(json)
        server = SongListServer(songFile, apk, apkVersionCode)
        System.setProperty("songlist.server", server!!.address)
    }

    @After
    fun stop() {
        server?.close()
        System.clearProperty("songlist.server")
    }

    @Test
    fun firstStartDownloadsStoresAndShowsTheList() {
        val repository = freshRepository()
        serve("""{"version": "v1", "songs": [{"t": "Volare", "a": "Modugno", "l": "Italian", "d": true, "n": "fast"},
            {"t": "Help", "a": "Beatles", "l": "English", "d": false, "n": ""}]}""")

        val activity = launch()
        waitUntil { offMain { repository.getVersion() } == "v1" }

        // Rows are shown sorted by artist, Beatles before Modugno, while the repository keeps the
        // served order. Ids are zeroed because the database assigns them.
        assertEquals(listOf("Help", "Volare"), shownTitles(activity))
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_new_song_list_loaded)))
        assertEquals(listOf(KSong(0, "Volare", "Modugno", "Italian", true, "fast"), song("Help", "Beatles")),
            offMain { repository.getSongs() }.map { it.copy(id = 0) })
    }

    @Test
    fun serverDownShowsTheErrorAndStoresNothing() {
        val repository = freshRepository()
        serve("{}")
        // Closing at once leaves the property pointing at a port that no longer answers.
        server!!.close()

        val activity = launch()
        waitUntil { ShadowToast.showedToast(activity.getString(R.string.error_downloading_song_list)) }

        assertEquals(emptyList<KSong>(), offMain { repository.getSongs() })
    }

    @Test
    fun listThatDoesNotParseStoresNothing() {
        val repository = freshRepository()
        // A song with only a title fails to parse, so neither the songs nor the version are
        // stored.
        serve("""{"version": "v1", "songs": [{"t": "No artist"}]}""")

        launch()
        waitUntil { ShadowLog.getLogs().any { it.msg.startsWith("Error while parsing JSON") } }

        assertEquals(emptyList<KSong>(), offMain { repository.getSongs() })
        assertEquals("", offMain { repository.getVersion() })
    }

    @Test
    fun refreshKeepsTheLatestListAndReplacesAnOlderOne() {
        val repository = freshRepository()
        offMain { repository.setSongs(listOf(song("Old", "Band"))); repository.setVersion("1") }
        serve("""{"version": "1", "songs": [{"t": "Old", "a": "Band", "l": "English", "d": false, "n": ""}]}""")
        val activity = launch()
        waitUntil { shownTitles(activity) == listOf("Old") }

        shadowOf(activity).clickMenuItem(R.id.menuRefresh)
        // The stored and served versions are both "1", so refresh only reports that the list is
        // current.
        waitUntil { ShadowToast.showedToast(activity.getString(R.string.toast_already_latest_song_list)) }
        assertEquals(listOf("Old"), shownTitles(activity))

        // Version "2" differs, so the next refresh replaces the stored list and its version.
        songFile.writeText("""{"version": "2", "songs": [{"t": "New A", "a": "X", "l": "English", "d": false, "n": ""},
            {"t": "New B", "a": "Y", "l": "English", "d": false, "n": ""}]}""")
        shadowOf(activity).clickMenuItem(R.id.menuRefresh)
        waitUntil { offMain { repository.getVersion() } == "2" }

        assertEquals(listOf("New A", "New B"), shownTitles(activity))
        assertEquals(listOf("New A", "New B"), offMain { repository.getSongs() }.map { it.title })
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_updating_song_list)))
    }

    @Test
    fun startInstallsANewerApkVersionButNotTheSame() {
        freshRepository()
        val installer = RuntimeEnvironment.getApplication().packageManager.packageInstaller
        serve("""{"version": "v1", "songs": []}""", apkVersionCode = 1)
        launch()
        // Equal codes, 1 local and 1 remote, start no install session.
        waitUntil { ShadowLog.getLogs().any { it.msg == "local apk ver 1 remote ver 1" } }
        assertEquals(emptyList<PackageInstaller.SessionInfo>(), installer.allSessions)

        stop()
        serve("""{"version": "v1", "songs": []}""", apkVersionCode = 2)
        launch()
        // The installer's shadow answers a commit at once with the status broadcast.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.isNotEmpty() }
        assertEquals(listOf("com.ralrodex.songlist"), installer.allSessions.map { it.appPackageName })
    }

    @Test
    fun failedAppDownloadShowsTheError() {
        freshRepository()
        // The missing APK file makes the stub's handler fail and answer 500, while version code 2
        // still makes the app ask for the download.
        serve("{}", File("missing.apk"), 2)
        launch()
        val failure = "Server returned HTTP response code: 500 for URL: ${server!!.address}/api/v1/getAPK"
        waitUntil { ShadowToast.showedToast("Error updating app: $failure") }
    }
}
