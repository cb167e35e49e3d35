/*
 * Shows a fixed song list as RecyclerView rows of title, artist and notes, narrowed and sorted by
 * a KFilterSpec. filter() rebuilds the displayed list from the full list, stores the spec and
 * notifies the view. Binding, item count and fast-scroll section labels all read that displayed
 * list.
 */
package com.ralrodex.songlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

class SongListAdapter(private val songList: List<KSong>) : RecyclerView.Adapter<SongListAdapter.ListItemHolder>(), FastScrollRecyclerView.SectionedAdapter {



    /**
     * Until filter() first runs, this is the full list in its given order.
     */
    private var displayedSongList = songList
    private var filterSpec = KFilterSpec()

    override fun getSectionName(position: Int) : String {
        return getCharacterForElement(position).toString()
    }

    /**
     * Takes the first character of the same field filter() sorts by, so fast-scroll labels follow
     * the list order.
     */
    private fun getCharacterForElement(element: Int): Char {
        return if (filterSpec.orderByTitle) {
            displayedSongList[element].title.first()
        } else {
            displayedSongList[element].artist.first()
        }
    }

    fun filter(inSpec: KFilterSpec?) {
        // A null spec keeps the last stored one, so filter(null) reapplies the current criteria.
        if (inSpec != null) filterSpec = inSpec

        // Starts from the full list on every call, so earlier filters never stack.
        var workList = songList

         // Matching ignores case and surrounding spaces and accepts a hit in either title or
         // artist; for example, " abba " matches artist "ABBA".
         if (filterSpec.string.isNotBlank()) {
             workList = workList.filter {
                 it.title.contains(filterSpec.string.trim(), true) or it.artist.contains(
                     filterSpec.string.trim(),
                     true
                 )
             }
         }
        if (filterSpec.duetOnly) {
            workList = workList.filter { it.duet }
        }
        if (filterSpec.nonEnglishOnly) {
            // Only the exact value "English" is dropped; any other language string passes.
            workList = workList.filter { it.language != "English" }
        }
        if (filterSpec.orderByTitle) {
            workList = workList.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
        } else {
            workList = workList.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.artist })
        }
        displayedSongList = ArrayList(workList)
        notifyDataSetChanged()
    }

    inner class ListItemHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        internal var title : TextView = view.findViewById(R.id.textTitle)
        internal var artist : TextView = view.findViewById(R.id.textArtist)
        internal var notes : TextView = view.findViewById(R.id.textNotes)

        override fun onClick(view: View) {

        }
    }

     override fun onCreateViewHolder(parent: ViewGroup,
                                     viewType: Int): ListItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.songlist_item_row, parent,false)
        return ListItemHolder(view)
    }

    override fun onBindViewHolder(holder: ListItemHolder, position: Int) {
        val song = displayedSongList[position]
        holder.title.text = song.title
        holder.artist.text = song.artist
        holder.notes.text = song.notes
    }

    private val maxSongsInList = 400000

    override fun getItemCount(): Int {
        // Rows beyond the first 400000 are never shown, though they stay in the displayed list.
        return displayedSongList.size.coerceAtMost(maxSongsInList)
    }
}
