/*
 * Lets the user search for songs as they type and hands back the tapped song through the
 * companion's selectedSong, closing with RESULT_OK. Each text change runs startSearch. It resets
 * the error and no-results views, then queries Song.search once the text is longer than two
 * characters. The callback drops results for text the field no longer holds, fills songs and
 * refreshes the adapter. The inner adapter reads the activity's songs list directly, so each
 * change to that list must be followed by notifyDataSetChanged.
 */
package nl.dalvemex.android.activities

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_spotify_search.*
import kotlinx.android.synthetic.main.item_spotify_search_result.view.*
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.Song

class SpotifySearchActivity: AppCompatActivity() {

    /**
     * The adapter reads its size and rows straight from this list, so it is changed in place
     * (clear and addAll) and never reassigned.
     */
    var songs: ArrayList<Song> = arrayListOf()
    /**
     * Only takes effect on screen when setError is called afterwards.
     */
    var hasError = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spotify_search)

        spotifySearchResults.layoutManager = LinearLayoutManager(this)
        spotifySearchResults.adapter = SpotifySearchResultAdapter()

        // hasError is still false here, so this hides the error view at start.
        setError()

        spotifyNoResults.visibility = View.GONE

        spotifyBack.setOnClickListener {
            finish()
        }

        spotifySearchField.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                startSearch()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Runs on every layout pass, so focus returns to the search field each time the view tree
        // lays out.
        spotifySearchField.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                spotifySearchField.requestFocus()
            }
        })
    }

    fun startSearch() {
        hasError = false
        setError()
        spotifyNoResults.visibility = View.GONE

        // For example, "ab" empties the list without a request, while "abc" sends a search.
        if (spotifySearchField.text.toString().length > 2) {
            Song.search(spotifySearchField.text.toString()) { songs, query ->
                // Ignore results for a query that no longer matches the search field
                if (query == spotifySearchField.text.toString()) {
                    // A null list is shown as an error and leaves the earlier songs in the list,
                    // while an empty list shows the no-results view.
                    if (songs != null) {
                        this.songs.clear()
                        this.songs.addAll(songs)

                        if (this.songs.size == 0) {
                            spotifyNoResults.visibility = View.VISIBLE
                        }
                    } else {
                        hasError = true
                        setError()
                    }

                    spotifySearchResults.adapter?.notifyDataSetChanged()
                }
            }
        } else {
            songs.clear()
            spotifySearchResults.adapter?.notifyDataSetChanged()
        }
    }

    private fun setError(){
        spotifyError.visibility = if(hasError) View.VISIBLE else View.GONE
    }

    inner class SpotifySearchResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_spotify_search_result, parent, false)

            return object : RecyclerView.ViewHolder(view) {

            }
        }

        override fun getItemCount(): Int {
            return songs.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Reads the row through the holder's current adapter position in the shared songs
            // list.
            val song = songs[holder.adapterPosition]
            holder.itemView.spotifyTitle.text = song.name
            holder.itemView.spotifyArtist.text = song.artist

            holder.itemView.setOnClickListener {
                // Stored statically so the calling screen can read it after receiving RESULT_OK.
                selectedSong = song
                setResult(Activity.RESULT_OK)
                finish()
            }

            // Only the first album image is loaded, and only when the album has one. A recycled row
            // is cleared first, so it does not keep an earlier song's cover.
            Glide.with(this@SpotifySearchActivity).clear(holder.itemView.spotifyImage)
            // A missing album or images list counts as zero images, and a first image without a
            // url loads nothing.
            if ((song.album?.images?.size ?: 0) > 0) {
                val url = song.album?.images?.first()?.url
                if (url != null) {
                    Glide
                        .with(this@SpotifySearchActivity)
                        .load(url)
                        .into(holder.itemView.spotifyImage)
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all instances and kept until overwritten, so a reader may see a song picked in
         * an earlier search.
         */
        var selectedSong: Song? = null
    }
}
