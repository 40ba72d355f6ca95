package nl.dalvemex.android.data.http.service

import nl.dalvemex.android.data.model.MediaItem
import nl.dalvemex.android.data.model.response.SuccessResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface MediaService {
    /**
     * A null avatar part adds the image to the media list; "0" also makes it the avatar.
     */
    @Multipart
    @POST("media")
    fun uploadImage(@Part image: MultipartBody.Part, @Part("avatar") avatar: RequestBody?): Call<List<MediaItem>>

    @DELETE("media/{id}")
    fun deleteMedia(@Path("id") id: Int): Call<SuccessResponse>

    @POST("media/{id}/avatar")
    fun setAsAvatar(@Path("id") id: Int): Call<SuccessResponse>
}
