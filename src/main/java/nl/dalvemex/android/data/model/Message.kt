/*
 * One chat message as Gson reads it, plus two transient fields that hold its local sending state.
 */
package nl.dalvemex.android.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

class Message {
    var id: Int? = null

    var text: String? = null

    @SerializedName("from_id")
    var fromId: Int? = null

    @SerializedName("created_at")
    var createdAt: Date? = null

    /**
     * Local send state only; Gson skips transient fields.
     */
    @Transient
    var sending: Boolean? = null

    /**
     * Not sent or read by Gson, like sending; it is kept only in memory.
     */
    @Transient
    var error: String? = null
}
