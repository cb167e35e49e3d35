package com.ralrodex.songlist

import android.os.Looper
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import kotlin.concurrent.thread

/** A fresh, empty database: the KSongDatabase singleton would otherwise outlive the test's app. */
fun freshRepository(): KSongDatabaseRepository {
    KSongDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return KSongDatabaseRepository(KSongDatabase.getDatabase(RuntimeEnvironment.getApplication()))
}

/** Room refuses the main thread, which is the test's. */
fun <T> offMain(block: () -> T): T {
    var result: T? = null
    thread { result = block() }.join()
    @Suppress("UNCHECKED_CAST")
    return result as T
}

fun song(title: String, artist: String, language: String = "English", duet: Boolean = false, notes: String = "") =
    KSong(title = title, artist = artist, language = language, duet = duet, notes = notes)

fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Launches the app; without a stand-in server it is pointed at a closed port on this machine. */
fun launch(): MainActivity {
    if (System.getProperty("songlist.server") == null) {
        System.setProperty("songlist.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The titles of the rows that the list lays out. */
fun shownTitles(activity: MainActivity): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    val list = activity.findViewById<RecyclerView>(R.id.vwSongList)
    list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 6000)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textTitle).text.toString() }
}
