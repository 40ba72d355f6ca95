// Stands in for the Kotlin Android Extensions accessors of layout item_spotify_search_result (on a View).
package kotlinx.android.synthetic.main.item_spotify_search_result.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import nl.dalvemex.android.R

val View.spotifyTitle: TextView get() = findViewById(R.id.spotifyTitle)
val View.spotifyArtist: TextView get() = findViewById(R.id.spotifyArtist)
val View.spotifyImage: ImageView get() = findViewById(R.id.spotifyImage)
