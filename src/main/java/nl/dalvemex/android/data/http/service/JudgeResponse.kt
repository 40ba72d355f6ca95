package nl.dalvemex.android.data.http.service

import com.google.gson.annotations.SerializedName
import java.util.Date
import nl.dalvemex.android.data.model.response.MatchEncounterResponse

/**
 * A null code means the judgement was taken; otherwise "limit_reached", "email_verification" or
 * "error".
 */
class JudgeResponse {
    var code: String? = null

    var message: String? = null

    @SerializedName("match")
    var isMatch: Boolean? = null

    @SerializedName("conversation_id")
    var conversationId: Int? = null

    @SerializedName("limit_ends")
    var limitEnds: Date? = null

    @SerializedName("new_suggestion")
    var newSuggestion: MatchEncounterResponse? = null
}
