// Stands in for the Kotlin Android Extensions accessors of layout fragment_chat (on a View).
package kotlinx.android.synthetic.main.fragment_chat.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import nl.dalvemex.android.R

val View.progressBar: View get() = findViewById(R.id.progressBar)
val View.chatRecyclerView: RecyclerView get() = findViewById(R.id.chatRecyclerView)
val View.noMatchesView: View get() = findViewById(R.id.noMatchesView)
