// Stands in for the Kotlin Android Extensions accessors of layout view_chat (on a View).
package kotlinx.android.synthetic.main.view_chat.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import nl.dalvemex.android.R

val View.chatItemTitle: TextView get() = findViewById(R.id.chatItemTitle)
val View.chatItemSubtitle: TextView get() = findViewById(R.id.chatItemSubtitle)
val View.unreadIndicator: View get() = findViewById(R.id.unreadIndicator)
val View.chatItemTime: TextView get() = findViewById(R.id.chatItemTime)
val View.chatItemImage: ImageView get() = findViewById(R.id.chatItemImage)
