/*
 * Holds one conversation's data as Gson maps it, renaming the snake_case JSON keys for latest
 * message, unread state and blocked state.
 */
package nl.dalvemex.android.data.model

import com.google.gson.annotations.SerializedName

class Conversation {
    var id: Int? = null

    var to: User? = null

    @SerializedName("latest_message")
    var lastMessage: Message? = null

    var messages: MutableList<Message>? = null

    @SerializedName("has_unread_messages")
    var hasUnreadMessages: Boolean? = false

    @SerializedName("is_blocked")
    var isBlocked: Boolean? = false
}
