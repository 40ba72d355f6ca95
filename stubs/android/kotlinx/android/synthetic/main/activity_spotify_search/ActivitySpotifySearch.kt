// Stands in for the Kotlin Android Extensions accessors of layout activity_spotify_search (on an Activity).
package kotlinx.android.synthetic.main.activity_spotify_search

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import nl.dalvemex.android.R

val Activity.spotifySearchResults: RecyclerView get() = findViewById(R.id.spotifySearchResults)
val Activity.spotifyNoResults: View get() = findViewById(R.id.spotifyNoResults)
val Activity.spotifyBack: View get() = findViewById(R.id.spotifyBack)
val Activity.spotifySearchField: EditText get() = findViewById(R.id.spotifySearchField)
val Activity.spotifyError: View get() = findViewById(R.id.spotifyError)
