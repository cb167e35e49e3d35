// Stand-in for an Android device: Robolectric hosts MainActivity, pointed at SongListServer serving
// stubs/songs.json; it prints the rows that the list shows and writes the screen to target/screenshot.png.
// Run by README's start command: mvn -B -q test -Dtest=AppHost
package com.ralrodex.songlist.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrodex.songlist.MainActivity
import com.ralrodex.songlist.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Serves stubs/songs.json through SongListServer, launches MainActivity against it, idles the main
 * looper until rows appear or ten seconds pass, then prints each row's title and artist and saves
 * the window as PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
class AppHost {
    @Test
    fun run() {
        SongListServer(File("stubs/songs.json"), File("target/resources.apk"), 1).use { server ->
            System.setProperty("songlist.server", server.address)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.vwSongList)
            val end = System.currentTimeMillis() + 10_000
            while (list.childCount == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            }
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i)
                println("${row.findViewById<TextView>(R.id.textTitle).text} - ${row.findViewById<TextView>(R.id.textArtist).text}")
            }
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
