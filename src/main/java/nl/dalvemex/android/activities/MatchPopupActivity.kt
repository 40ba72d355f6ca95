/*
 * Shows a match popup that pairs the current user's first photo and name with another user's. Both
 * are read from static fields, which the caller must set before starting it. The chat button
 * passes the stored conversation id on to ChatDetailActivity through that activity's own static
 * field, and every close fades out.
 */
package nl.dalvemex.android.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.Conversation
import nl.dalvemex.android.data.model.User

class MatchPopupActivity : AppCompatActivity() {

    companion object {
        /**
         * Set by the caller before launch; being static, it keeps its value after this screen
         * closes until it is overwritten.
         */
        var user: User? = null
        var conversationId: Int? = null
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_match)

        if (Companion.user == null) {
            finish()
        }

        // Only the first media item is shown; with no current user or no media, the image view
        // keeps whatever its layout sets.
        val ownMedia = User.current?.media?.firstOrNull()?.imageUrl

        if (ownMedia != null) {
            Glide.with(this)
                .load(ownMedia)
                .into(findViewById<ImageView>(R.id.matchImageOne))
        }

        val otherMedia = Companion.user?.media?.firstOrNull()?.imageUrl

        if(otherMedia != null) {
            Glide.with(this)
                .load(otherMedia)
                .into(findViewById<ImageView>(R.id.matchImageTwo))

        }

        val names = findViewById<TextView>(R.id.matchNames)
        names.text = "${User.current?.name} & ${Companion.user?.name}"

        val chatButton = findViewById<Button>(R.id.matchChatButton)
        chatButton.setOnClickListener {
            // Only the id is filled in on the new Conversation, which is handed over by static
            // field rather than by intent extra.
            ChatDetailActivity.conversation = Conversation().also {
                it.id = conversationId
            }
            val intent = Intent(this, ChatDetailActivity::class.java)
            startActivity(intent)
        }

        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }
    }
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
