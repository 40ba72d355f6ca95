package nl.dalvemex.android.data.http.service

import nl.dalvemex.android.data.model.response.MatchEncounterResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface SuggestionService {
    @GET("suggestion")
    fun findSuggestion(): Call<MatchEncounterResponse>

    /**
     * Judges the suggestion last handed out; judgement is "like" or "dislike".
     */
    @FormUrlEncoded
    @POST("suggestion/judge")
    fun judgeSuggestion(@Field("judgement") judgement: String): Call<JudgeResponse>
}
