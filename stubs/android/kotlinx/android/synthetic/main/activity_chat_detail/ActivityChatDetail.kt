// Stands in for the Kotlin Android Extensions accessors of layout activity_chat_detail (on an Activity).
package kotlinx.android.synthetic.main.activity_chat_detail

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import nl.dalvemex.android.R

/**
 * Each read calls findViewById anew, whereas Kotlin Android Extensions caches the views it finds
 * on an Activity.
 */
val Activity.messagesRecyclerView: RecyclerView get() = findViewById(R.id.messagesRecyclerView)
val Activity.chatFirstImage: ImageView get() = findViewById(R.id.chatFirstImage)
val Activity.chatSecondImage: ImageView get() = findViewById(R.id.chatSecondImage)
val Activity.chatDetailMoreButton: View get() = findViewById(R.id.chatDetailMoreButton)
val Activity.headerTitle: TextView get() = findViewById(R.id.headerTitle)
val Activity.chatDetailBackButton: View get() = findViewById(R.id.chatDetailBackButton)
val Activity.sendMessageButton: View get() = findViewById(R.id.sendMessageButton)
val Activity.bannerAd: AdView get() = findViewById(R.id.bannerAd)
val Activity.bottomChatBar: View get() = findViewById(R.id.bottomChatBar)
val Activity.chatMessageField: EditText get() = findViewById(R.id.chatMessageField)
val Activity.userBlockedBar: View get() = findViewById(R.id.userBlockedBar)
val Activity.progressBar: View get() = findViewById(R.id.progressBar)
