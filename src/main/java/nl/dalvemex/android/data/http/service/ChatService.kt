/*
 * Retrofit endpoints for the chat list, for one conversation, for sending a message and for
 * blocking. Each path is relative to the base URL that DalvemexApi gives, with the conversation id
 * put into the path.
 */
package nl.dalvemex.android.data.http.service

import nl.dalvemex.android.data.model.Conversation
import nl.dalvemex.android.data.model.response.SendMessageResponse
import nl.dalvemex.android.data.model.response.SuccessResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ChatService {
    @GET("conversations")
    fun getConversations(): Call<List<Conversation>>

    /**
     * The conversation with its messages, oldest first; reading it marks them read.
     */
    @GET("conversations/{id}")
    fun getConversation(@Path("id") id: Int): Call<Conversation>

    /**
     * Sent as the form field text; a null text leaves the field out of the body.
     */
    @FormUrlEncoded
    @POST("conversations/{id}/messages")
    fun sendMessage(@Path("id") id: Int, @Field("text") text: String?): Call<SendMessageResponse>

    /**
     * block is 1 to block and 0 to unblock.
     */
    @FormUrlEncoded
    @POST("conversations/{id}/block")
    fun blockConversation(@Path("id") id: Int, @Field("block") block: Int): Call<SuccessResponse>
}
