/*
 * Shows a searchable, filterable list of songs in a RecyclerView, keeps that list in a local
 * database, and refreshes both the list and the app itself from a remote server. On create, the
 * views are bound and listeners are attached so that any change to the search, sort or checkbox
 * controls rebuilds the adapter's filter; the stored list is then loaded on a background coroutine
 * and an app update check starts. Songs live in rawSongList. Loading and download code clears and
 * refills it off the main thread, then posts a filter refresh to Dispatchers.Main. The song list
 * is downloaded when its remote version string differs from the database's, or without that check
 * when the database is empty; an app update is installed through a PackageInstaller session when
 * the remote version code is higher.
 */
package com.ralrodex.songlist

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString
import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * Always refilled in place with clear and addAll, never reassigned, so the object handed to
     * SongListAdapter in onCreate is the one that gets new songs; writes come from Default and IO
     * coroutines.
     */
    private var rawSongList = ArrayList<KSong>()
    // The system property songlist.server points the app at another server.
    private val server = System.getProperty("songlist.server", "https://songlist-api.example")
    /**
     * All four endpoints are built while the activity is constructed, so a server value that URL
     * cannot parse throws before onCreate runs.
     */
    private  val urlRemoteSongList = URL("$server/api/v1/getSongs")
    private  val urlRemoteSongsVersion = URL("$server/api/v1/getSongsVersion")
    private  val urlRemoteAPKVersion = URL("$server/api/v1/getAPKVersion")
    private val urlRemoteAPKDownload = URL("$server/api/v1/getAPK")

    /**
     * Lazy, so getDatabase(this) runs on first use, which is normally inside loadDatabase's
     * background coroutine.
     */
    private val database: KSongDatabaseRepository by lazy {
        KSongDatabaseRepository(KSongDatabase.getDatabase(this))
    }

    private lateinit var vwSongList: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var adapter: SongListAdapter
    private lateinit var rgSortBy: RadioGroup
    private lateinit var cbOnlyDuet: CheckBox
    private lateinit var cbOnlyNonEnglish: CheckBox

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)

        // Copies the current configuration but pins fontScale to 1, so the system font size
        // setting does not resize this activity's text.
        val overrideConfiguration = Configuration(newBase?.resources?.configuration)
        overrideConfiguration.fontScale = 1f
        applyOverrideConfiguration(overrideConfiguration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        vwSongList = findViewById<RecyclerView>(R.id.vwSongList)
        searchView = findViewById<SearchView>(R.id.searchView)
        rgSortBy = findViewById<RadioGroup>(R.id.rgSortBy)
        cbOnlyDuet = findViewById<CheckBox>(R.id.cbOnlyDuet)
        cbOnlyNonEnglish = findViewById<CheckBox>(R.id.cbNonEnglish)


        // The adapter starts with the still-empty rawSongList; songs appear only after
        // loadDatabase or a download refills it and calls notifySongListChanged.
        adapter = SongListAdapter(rawSongList)
        val layoutManager = LinearLayoutManager(applicationContext)
        vwSongList.layoutManager = layoutManager
        vwSongList.itemAnimator = DefaultItemAnimator()
        vwSongList.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        vwSongList.adapter = adapter

        // Listeners come first, and updateFilter runs once right away so the adapter has a spec
        // before any data arrives; loadDatabase and checkAppUpdate return at once because their
        // work is launched on coroutines.
        attachListeners()
        loadDatabase()
        updateFilter()
        checkAppUpdate()

    }

    /**
     * Every listener only calls updateFilter, which rereads all four controls, so it does not
     * matter which control fired.
     */
    fun attachListeners() {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Returning false leaves the SearchView's default handling in place.
            override fun onQueryTextChange(newText: String?): Boolean {
                updateFilter()
                return false
            }
        })

        searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Keyboard is hidden only when the search field loses focus, not when it gains it.
                if (!hasFocus) {
                    hideKeyboard()
                }
            }
        })

        rgSortBy.setOnCheckedChangeListener { group, checkedId ->
            updateFilter()
        }

        cbOnlyNonEnglish.setOnCheckedChangeListener { buttonView, isChecked ->
            updateFilter()
        }
        cbOnlyDuet.setOnCheckedChangeListener{ buttonView, isChecked ->
            updateFilter()
        }

    }

    fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView.windowToken, 0) // Hide the keyboard
    }

    /**
     * Builds a fresh KFilterSpec on each call, for example typing "Love" with only the duet box
     * ticked gives query "love", onlyDuet true, onlyNonEnglish false; sortByTitle is true only
     * when radioTitle is the checked button.
     */
    fun updateFilter() {
        Log.i("info", "updating filter")
        val queryText = searchView.query.toString().lowercase()
        val onlyDuet = cbOnlyDuet.isChecked
        val onlyNonEnglish = cbOnlyNonEnglish.isChecked
        val sortByTitle = rgSortBy.checkedRadioButtonId == R.id.radioTitle

        val spec = KFilterSpec(queryText, onlyDuet, onlyNonEnglish, sortByTitle)
        adapter.filter(spec)
    }

    /**
     * Reads views through updateFilter, so callers post it to Dispatchers.Main after changing
     * rawSongList.
     */
    fun notifySongListChanged() {
        updateFilter()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Refresh goes through updateSongList, which checks the version before downloading.
            R.id.menuRefresh -> {
                updateSongList()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    suspend fun checkRemoteAPKIsNewer() : Boolean {
        val info = packageManager.getPackageInfo(packageName, 0)
        // Remote value 0 stands for any failed or non-numeric fetch, so with local code 12 a reply
        // of "13" returns true and a network error returns false.
        val verLocal = PackageInfoCompat.getLongVersionCode(info).toInt()
        val verRemote = getRemoteAPKVersion()

        Log.i("Info", "local apk ver $verLocal remote ver $verRemote")

        return verRemote > verLocal
    }

    suspend fun checkRemoteSongListIsNewer() : Boolean {
        val verDatabase = database.getVersion()
        val verRemote = getRemoteSongListVersion()

        Log.i("Info", "local ver $verDatabase remote ver $verRemote")

        // Uses inequality, not ordering, so any mismatch counts as newer, including the empty
        // string getRemoteSongListVersion returns when the request fails.
        return verDatabase != verRemote
    }

    // Only download if there is difference between local and the server
    suspend fun downloadSongList(ignoreVersionCheck: Boolean = false) {
        // loadDatabase passes true when the database is empty, skipping the version request.
        if (!ignoreVersionCheck && !checkRemoteSongListIsNewer()) return

        val result = downloadSongListJson().await()
        // Null means downloadSongListJson caught an exception; the toast is posted to
        // Dispatchers.Main because this runs on an IO coroutine.
        if (result == null) {
            Log.i("info", "downloaded string was null")

            withContext(Dispatchers.Main) {
                Toast.makeText(applicationContext, getString(R.string.error_downloading_song_list), Toast.LENGTH_SHORT).show()
            }

            return
        }

        var songlist: KSongDownload
        try {
            Log.i("Info", "got result ${result.length} bytes")
            Log.i("info", "Decoding JSON")

            val format = Json {
                isLenient = true // Allows lenient parsing
            }

            // A malformed body or a missing version or songs field throws here; the catch returns
            // before rawSongList or the database is touched.
            songlist = format.decodeFromString<KSongDownload>(result)
        } catch (ex: Exception) {
            Log.i("info", "Error while parsing JSON: ${ex.message}")
            withContext(Dispatchers.Main) {
                Toast.makeText(applicationContext, getString(R.string.error_downloading_song_list), Toast.LENGTH_SHORT).show()
            }
            return
        }

        try {
            // Songs are stored before the version; if setSongs throws, the version stays old so
            // the next check still sees a mismatch, though rawSongList has already been replaced.
            insertSongList(songlist.songs)
            database.setVersion(songlist.version)
        } catch (ex: Exception) {
            Log.i("info", "Error while updating database: ${ex.message}")
            withContext(Dispatchers.Main) {
                Toast.makeText(applicationContext, getString(R.string.error_downloading_song_list), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the Deferred at once; the read runs in its own IO scope, and any exception becomes
     * null instead of propagating to the caller's await.
     */
    fun downloadSongListJson(): Deferred<String?> {
        val scope = CoroutineScope(Dispatchers.IO)
        val deferred = scope.async {
            try {
                Log.i("info", "Downloading song list from $urlRemoteSongList")
                return@async String( urlRemoteSongList.readBytes(), Charsets.UTF_8 )
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    Log.i("info", "${ex.message}")
                }
                return@async null
            }
        }

        return deferred
    }

    suspend fun getRemoteSongListVersion(): String {
        val scope = CoroutineScope(Dispatchers.IO)
        val deferred = scope.async {
            try {
                // The whole response body is the version string; any failure yields "".
                return@async String(urlRemoteSongsVersion.readBytes(), Charsets.UTF_8 )
            } catch (ex: Exception) {
                return@async ""
            }
        }

        return deferred.await()
    }

    suspend fun getRemoteAPKVersion(): Int {
        val scope = CoroutineScope(Dispatchers.IO)
        val deferred = scope.async {
            try {
                // The body must parse as an Int; a failure or non-numeric text yields 0.
                return@async String(urlRemoteAPKVersion.readBytes(), Charsets.UTF_8).toInt()
            } catch (ex: Exception) {
                return@async 0
            }
        }

        return deferred.await()
    }

    fun checkAppUpdate() {
        val scope = CoroutineScope(Dispatchers.IO)

        // Launched on IO because directInstallAppUpdate does blocking network and file work; its
        // exceptions become a toast on the main thread.
        scope.launch {
            if (checkRemoteAPKIsNewer()) {
                try {
                    directInstallAppUpdate()
                } catch (ex: Exception) {
                    withContext(Dispatchers.Main) {
                        Log.i("info", "${ex.message}")
                        Toast.makeText(applicationContext, "Error updating app: ${ex.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Blocking, so it must run off the main thread; it reads the whole APK into memory, opens a
     * full-install session for this package, writes the bytes, and commits. If anything inside the
     * try fails, the session is abandoned and the exception is rethrown to checkAppUpdate.
     */
    private fun directInstallAppUpdate() {
        Log.i("info", "Imma download this biatch")
        val apkBinary = urlRemoteAPKDownload.readBytes()

        Log.i("info", "Imma init the staller")
        val packageInstaller = packageManager.packageInstaller
        val sessionParams = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        sessionParams.setAppPackageName(packageName)
        val sessionId = packageInstaller.createSession( sessionParams )
        val session = packageInstaller.openSession(sessionId)

        try {
            Log.i("info", "Imma write this stream")
            // The declared length equals the byte count, and fsync makes sure the data is flushed
            // to the session before commit.
            session.openWrite("songlist_update", 0, apkBinary.size.toLong()).use { outputStream ->
                outputStream.write(apkBinary)
                session.fsync(outputStream)
            }

            val intent = Intent()

            Log.i("info", "Imma pend this intent")
            // sessionId is used as the request code, so each session gets its own PendingIntent
            // for the install result broadcast.
            val pendingIntent = PendingIntent.getBroadcast(application, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            Log.i("info", "imma commit this session")
            session.commit(pendingIntent.intentSender)
        } catch (ex: Exception) {
            session.abandon()
            throw ex
        }
        Log.i("info", "imma close this session")
        session.close()
    }

    /**
     * User-triggered path: it shows a toast when versions already match; otherwise it calls
     * downloadSongList with the default check, which requests the remote version a second time.
     */
    fun updateSongList() {
        val scopeIO = CoroutineScope(Dispatchers.IO)

        scopeIO.launch {
            if (!checkRemoteSongListIsNewer()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.toast_already_latest_song_list),
                        Toast.LENGTH_SHORT
                    ).show()
                }

                return@launch
            }

            withContext(Dispatchers.Main) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.toast_updating_song_list),
                    Toast.LENGTH_SHORT
                ).show()
            }

            downloadSongList()
        }
    }

    /**
     * Runs on the caller's IO coroutine: it updates the in-memory list, then writes the database
     * synchronously, then posts the UI refresh and toast to the main thread.
     */
    fun insertSongList(songlist: List<KSong>) {
        rawSongList.clear()
        rawSongList.addAll(songlist)

        database.setSongs(songlist)

        val scopeMain = CoroutineScope(Dispatchers.Main)
        scopeMain.launch {
            notifySongListChanged()
            Toast.makeText(applicationContext, getString(R.string.toast_new_song_list_loaded), Toast.LENGTH_SHORT).show()
        }

        Log.i("info", "songlist size: ${songlist.size}")
    }


    fun loadDatabase() {
        // Shown on the main thread before the work moves to Dispatchers.Default.
        Toast.makeText(this, getString(R.string.toast_loading_song_list), Toast.LENGTH_SHORT).show()
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            try {
                loadSongListFromDatabase()
                Log.i("info", "Song list loaded from database")
            } catch (ex: Exception) {
                Log.i("info", "Database is empty, loading from web")
                downloadSongList(true)
            }
        }

    }

    fun loadSongListFromDatabase() {
        val songlist = database.getSongs()

        // An empty database is reported by throwing, which is what sends loadDatabase to the
        // download fallback.
        if (songlist.isEmpty()) throw Exception("Database is empty")

        rawSongList.clear()
        rawSongList.addAll(songlist)

        val scopeMain = CoroutineScope(Dispatchers.Main)
        scopeMain.launch {
            notifySongListChanged()
            Toast.makeText(applicationContext, getString(R.string.toast_loading_complete), Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Shape of the getSongs JSON reply: version is saved with setVersion after the songs are
     * stored, and songs replaces both rawSongList and the database contents.
     */
    @Serializable
    data class KSongDownload (

        val version: String,
        val songs: List<KSong>
    )
}
