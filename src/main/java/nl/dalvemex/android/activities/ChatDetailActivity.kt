/*
 * Shows one chat conversation taken from the shared companion field, lists its messages, sends new
 * text messages and lets the user block or unblock the other person. onCreate needs that
 * conversation to have an id before the activity starts; without one it stops right after setting
 * the layout. A Timer reloads the conversation every 5 seconds through loadConversation, which
 * swaps the shared conversation for the server copy but keeps messages still marked as sending.
 * onDestroy cancels that timer. The adapter keeps no copy of the data: it reads the shared
 * conversation on each call, so notifyDataSetChanged is enough after any change.
 */
package nl.dalvemex.android.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.list.listItems
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import java.text.DateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_chat_detail.*
import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.ChatService
import nl.dalvemex.android.data.model.Conversation
import nl.dalvemex.android.data.model.Message
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.data.model.response.SuccessResponse
import nl.dalvemex.android.extensions.showErrorDialog
import nl.dalvemex.android.extensions.showLoadingDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatDetailActivity : AppCompatActivity() {
    companion object {
        /**
         * The caller sets this before starting the activity. loadConversation later replaces it
         * with each server copy, so it does not stay the same object.
         */
        var conversation: Conversation? = null
    }

    private val messageImageRequest = 73
    private val service = DalvemexApi.service.create(ChatService::class.java)
    /**
     * The Timer runs its tasks on its own background thread, which is why each tick moves to the
     * UI thread before touching views.
     */
    private val timer: Timer = Timer()
    /**
     * Remembered so that repeated load failures during polling reuse one visible dialog instead of
     * stacking new ones.
     */
    private var loadErrorDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_detail)

        // Without an id there is nothing to load, so no adapter, polling or listeners are set up.
        if (
            conversation?.id == null
        ) {
            return
        }

        // With reverseLayout set to true, position 0 sits at the bottom. getMessageForPos maps
        // position 0 to the last list entry, so the newest message appears at the bottom.
        messagesRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        messagesRecyclerView.adapter = ChatMessagesRecyclerAdapter()
        loadConversation()
        setBlocked()

        // Refresh the conversation every 5 seconds without showing the progress bar
        timer.scheduleAtFixedRate(object : TimerTask() {
            // The first tick runs at delay 0, so a silent reload follows directly after the load
            // with progress bar made above.
            override fun run() {
                runOnUiThread {
                    loadConversation(false)
                }
            }
        }, 0, 5000)

        User.current?.loadAvatar(this, chatFirstImage)
        conversation?.to?.loadAvatar(this, chatSecondImage)

        chatSecondImage.setOnClickListener {
            ProfileDetailActivity.user = conversation?.to
            startActivity(Intent(this.applicationContext, ProfileDetailActivity::class.java))
        }

        chatDetailMoreButton.setOnClickListener {
            // The only item is "Gebruiker blokkeren", or "Gebruiker deblokkeren" when the
            // conversation is already blocked. Index 0 therefore always means toggle.
            MaterialDialog(this)
                .listItems(items = listOf("Gebruiker ${if (conversation?.isBlocked == true) "de" else ""}blokkeren"), waitForPositiveButton = false) { it: MaterialDialog, i: Int, _: CharSequence ->
                    if (i == 0) {
                        it.dismiss()
                        blockUser()
                    }
                }
                .negativeButton(text = "Sluiten")
                .show()
        }

        headerTitle.text = "${User.current?.name} & ${conversation?.to?.name}"
        chatDetailBackButton.setOnClickListener { finish() }

        sendMessageButton.setOnClickListener { sendMessage() }
        // MobileAds is initialised only when a banner will actually be shown.
        if (User.current?.hasPlus == true) {
            bannerAd.visibility = View.GONE
        } else {
            MobileAds.initialize(this)
            bannerAd.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onDestroy() {
        // Cancelling stops further ticks from calling loadConversation. A request already in
        // flight can still call back afterwards.
        timer.cancel()
        super.onDestroy()
    }

    /**
     * The bar state comes only from the shared conversation's isBlocked. It is re-applied after
     * each load and each block attempt, so the UI follows whatever value is current.
     */
    internal fun setBlocked() {
        val blocked = conversation?.isBlocked == true
        val containerVisibility = if (blocked) View.GONE else View.VISIBLE
        bottomChatBar.setBackgroundColor(if (conversation?.isBlocked == true) Color.parseColor("#EEEEEE") else Color.WHITE)
        sendMessageButton.visibility = containerVisibility
        chatMessageField.visibility = containerVisibility
        userBlockedBar.visibility = if (conversation?.isBlocked == true) View.VISIBLE else View.GONE
    }

    internal fun blockUser() {
        // 1 blocks and 0 unblocks, toggling the current state. For example, isBlocked true gives 0
        // and the loading title "Deblokkeren".
        val block = if (conversation?.isBlocked == true) 0 else 1
        val dialog = showLoadingDialog("${if (block == 0) "de" else ""}blokkeren".capitalize())

        // The !! relies on the id check in onCreate.
        service.blockConversation(conversation?.id!!, block).enqueue(object : Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                dialog.dismiss()
                // The local flag changes only when the HTTP status is successful and the body code
                // is "success". Otherwise the old state is shown again.
                if (response.isSuccessful && response.body()?.code == "success") {
                    conversation?.isBlocked = block == 1
                    setBlocked()
                } else {
                    this@ChatDetailActivity.showErrorDialog(
                        message = response.body()?.message ?: "De gebruiker kan niet worden geblokkeerd"
                    )
                    setBlocked()
                }
            }

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                dialog.dismiss()
                this@ChatDetailActivity.showErrorDialog(message = "De gebruiker kan niet worden geblokkeerd")
            }
        })
    }

    /**
     * With oldMessage null, this builds a new message from the text field and returns early if the
     * field is empty. With an existing message, passed from an error item, it retries that same
     * object, which is already in the list and so is not added twice.
     */
    private fun sendMessage(oldMessage: Message? = null, imageData: ByteArray? = null, imageMIME: String? = null) {
        val message = oldMessage ?: Message()
        // Set before the request, so the adapter dims the message and loadConversation carries it
        // over to the server copy.
        message.sending = true
        if (oldMessage == null) {
            if (chatMessageField.length() == 0 && imageData == null) {
                return
            }
            message.text = chatMessageField.text.toString()
            message.fromId = User.current?.id
            message.createdAt = Date()
            conversation?.messages?.add(message)
            chatMessageField.setText("")
        }
        // Clearing the error makes a retried message render as a normal item again while it is
        // sent.
        message.error = null
        // A null callback value means success. On failure, sending stays true, so the message
        // survives reloads and shows as an error item with a retry.
        DalvemexApi.sendMessage(message.text, conversation?.id!!) {
            if (it == null) {
                message.sending = false
                conversation?.lastMessage = message
            } else {
                message.error = "Bericht kan niet worden verzonden"
            }
            messagesRecyclerView?.adapter?.notifyDataSetChanged()
        }
        // Redraws at once so the pending message appears before the server answers.
        messagesRecyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * The timer passes false so that background refreshes do not flash the progress bar.
     */
    internal fun loadConversation(displayProgressBar: Boolean = true) {
        if (displayProgressBar) progressBar.visibility = View.VISIBLE
        service.getConversation(conversation?.id!!).enqueue(object : Callback<Conversation> {
            override fun onFailure(call: Call<Conversation>, t: Throwable) {
                progressBar.visibility = View.GONE
                // The refresh timer keeps failing while the network is gone, so one dialog at a
                // time is shown.
                if (loadErrorDialog?.isShowing == true) return
                // Closing or cancelling the dialog finishes the activity, because the chat cannot
                // be shown.
                loadErrorDialog = MaterialDialog(window.context)
                    .title(text = "De chat kan niet worden geladen")
                    .onCancel { finish() }
                    .positiveButton(text = "Sluiten") { finish() }
                    .also { it.show() }
            }

            override fun onResponse(call: Call<Conversation>, response: Response<Conversation>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // The conversation is replaced by the server copy. Messages still sending or
                    // failed exist only here, so they are kept at its end; a null body keeps the
                    // conversation as it was.
                    response.body()?.let { body ->
                        conversation?.messages?.filter { it.sending == true }?.let { body.messages?.addAll(it) }
                        // Replacing the shared object makes the adapter read the new message list.
                        conversation = body
                    }
                    setBlocked()
                    messagesRecyclerView.adapter?.notifyDataSetChanged()
                } else if (loadErrorDialog?.isShowing != true) {
                    loadErrorDialog = MaterialDialog(window.context)
                        .title(text = "De chat kan niet worden geladen")
                        .onCancel { finish() }
                        .positiveButton(text = "Sluiten") { finish() }
                        .also { it.show() }
                }
            }
        })
    }

    inner class ChatMessagesRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val chatMessageTypeOwn = 0
        private val chatMessageTypeOther = 1
        /**
         * These values index viewResIds: 0 and 1 are the own and other text layouts, and 4 is the
         * error layout.
         */
        private val chatMessageTypeError = 4

        private val viewResIds = listOf(
            R.layout.view_chat_message_own,
            R.layout.view_chat_message_other,
            R.layout.view_chat_image_own,
            R.layout.view_chat_image_other,
            R.layout.view_chat_error
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(viewResIds[viewType], parent, false)
        ) {}

        override fun getItemViewType(position: Int): Int {
            val message = getMessageForPos(position)
            return when {
                // The error check comes first, so a failed own message gets the error layout
                // rather than the own layout.
                message.error != null -> chatMessageTypeError
                message.fromId == User.current?.id -> chatMessageTypeOwn
                else -> chatMessageTypeOther
            }
        }

        override fun getItemCount(): Int = conversation?.messages?.size ?: 0
        // Messages are shown newest first in a reversed layout
        private fun getMessageForPos(pos: Int) = conversation?.messages?.get((conversation?.messages?.size ?: 0) - 1 - pos)!!
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val pos = holder.adapterPosition
            val message: Message = getMessageForPos(pos)

            // Error items bind only a retry click on the error text and return early, so the
            // message text and time are not filled in.
            if (getItemViewType(pos) == chatMessageTypeError) {
                holder.itemView.findViewById<TextView>(R.id.errorChatMessage).setOnClickListener {
                    sendMessage(message)
                }
                return
            } else {
                holder.itemView.setOnClickListener(null)
            }

            // Messages still sending, including failed ones, are drawn at 40% opacity.
            holder.itemView.alpha = if (message.sending == true) .4f else 1f
            holder.itemView.findViewById<TextView?>(R.id.chatMessage)?.text = message.text

            // A message without createdAt shows the current time.
            holder.itemView.findViewById<TextView?>(R.id.chatMessageTime)?.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(message.createdAt ?: Date())
        }
    }
}
