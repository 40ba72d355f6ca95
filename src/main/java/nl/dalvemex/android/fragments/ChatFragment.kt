package nl.dalvemex.android.fragments

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_chat.view.*
import kotlinx.android.synthetic.main.view_chat.view.*
import nl.dalvemex.android.R
import nl.dalvemex.android.activities.ChatDetailActivity
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.ChatService
import nl.dalvemex.android.data.model.Conversation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatFragment: HomeScreenFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getScrollHeaderFragment()?.setPage(1)

        requireView().progressBar.visibility = View.VISIBLE

        requireView().chatRecyclerView.layoutManager = LinearLayoutManager(context)
        requireView().chatRecyclerView.adapter = ChatRecyclerAdapter()
        // The list is kept in the companion object, so a recreated view reuses it and only
        // refreshes the header, the empty state and the adapter.
        if (conversations == null) {
            loadChats()
        } else {
            loadChatDetails()
        }
    }

    private fun loadChats() {
        getScrollHeaderFragment()?.setSubTitle("Berichten laden...")
        requireView().progressBar.visibility = View.VISIBLE
        requireView().noMatchesView.visibility = View.GONE
        val chatService = DalvemexApi.service.create(ChatService::class.java)
        chatService.getConversations().enqueue(object: Callback<List<Conversation>> {
            override fun onResponse(call: Call<List<Conversation>>, response: Response<List<Conversation>>) {
                view?.progressBar?.visibility = View.GONE
                if (response.isSuccessful) {
                    conversations = response.body()
                }
                // Runs even when the response is unsuccessful, so the subtitle and empty state
                // still update; the previous list is kept in that case. Once the screen has been
                // left there is no view, and the list is only kept.
                if (view != null) loadChatDetails()
            }
            override fun onFailure(call: Call<List<Conversation>>, t: Throwable) {
                view?.progressBar?.visibility = View.GONE
                // On a first load that fails, the list stays null, giving "Geen nieuwe berichten"
                // and the empty-state view.
                if (view != null) loadChatDetails()
            }
        })
    }

    fun loadChatDetails() {
        requireView().progressBar?.visibility = View.GONE

        // A null flag counts as read; e.g. 2 unread out of 5 gives "2 nieuwe berichten", 0 gives
        // "Geen nieuwe berichten".
        val newMessages = conversations?.count { it.hasUnreadMessages == true } ?: 0
        getScrollHeaderFragment()?.setSubTitle((if (newMessages > 0) newMessages.toString() else "Geen") + " nieuwe berichten")

        // The empty-state view is only shown when there are no conversations
        requireView().noMatchesView?.visibility = if ((conversations?.size ?: 0) > 0) View.GONE else View.VISIBLE
        // The adapter reads the companion list directly, so it must be told after the list
        // changes.
        requireView().chatRecyclerView?.adapter?.notifyDataSetChanged()
    }


    inner class ChatRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_chat, parent, false)
            return object: RecyclerView.ViewHolder(view) {}
        }

        override fun getItemCount(): Int {
            // A null list gives 0 rows, so onBindViewHolder never runs while the list is null.
            return conversations?.size ?: 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val conversation = conversations!![holder.adapterPosition]
            holder.itemView.chatItemTitle.text = conversation.to?.name
            holder.itemView.chatItemSubtitle.text = conversation.lastMessage?.text
            holder.itemView.unreadIndicator.visibility = if (conversation.hasUnreadMessages == true) View.VISIBLE else View.GONE

            if (conversation.lastMessage?.createdAt != null) {
                val timestamp = conversation.lastMessage?.createdAt?.time
                val timeAgo = DateUtils.getRelativeTimeSpanString(timestamp!!, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
                holder.itemView.chatItemTime.text = timeAgo
            } else {
                // Holders are recycled, so the time is cleared to avoid showing another row's
                // value.
                holder.itemView.chatItemTime.text = null
            }

            conversation.to?.loadAvatar(context, holder.itemView.chatItemImage)
            holder.itemView.setOnClickListener {
                // The conversation is passed through a static field, so it must be set before the
                // activity starts.
                ChatDetailActivity.conversation = conversation
                val intent = Intent(context, ChatDetailActivity::class.java)
                startActivity(intent)
            }
        }
    }


    companion object {
        // Shared between fragment instances so the list is not reloaded each time
        var conversations: List<Conversation>? = null
    }
}
