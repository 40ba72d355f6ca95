/*
 * Each method maps one HTTP call to a typed Call. The form-encoded methods send named fields, and
 * the @Body methods let the Gson converter write a User or FacebookLoginBody as JSON. The client
 * that creates the service decides whether a token header is added: DalvemexApi uses the client
 * without a token for churches and study levels, and the token client for issuers, purchase and
 * sign-out.
 */
package nl.dalvemex.android.data.http.service

import nl.dalvemex.android.data.model.Church
import nl.dalvemex.android.data.model.IdealIssuer
import nl.dalvemex.android.data.model.StudyLevel
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.data.model.response.AccessTokenResponse
import nl.dalvemex.android.data.model.response.FacebookLoginResponse
import nl.dalvemex.android.data.model.response.PurchasePlusResponse
import nl.dalvemex.android.data.model.response.RegisterResponse
import nl.dalvemex.android.data.model.response.SuccessResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * The account, the current user and the option lists of the Dalvemex API.
 */
interface UserService {
    /**
     * Email and password go as form fields; the reply is read as an AccessTokenResponse.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") email: String, @Field("password") password: String): Call<AccessTokenResponse>

    /**
     * Sent as a JSON body holding only access_token.
     */
    @POST("login/facebook")
    fun facebookLogin(@Body body: FacebookLoginBody): Call<FacebookLoginResponse>

    @FormUrlEncoded
    @POST("password/forgot")
    fun forgotPassword(@Field("email") email: String): Call<SuccessResponse>

    /**
     * The whole User is written as JSON by the converter.
     */
    @POST("register")
    fun registerUser(@Body user: User): Call<RegisterResponse>

    @POST("logout")
    fun signOut(): Call<SuccessResponse>

    @GET("user")
    fun getUser(): Call<User>

    /**
     * This call and the two below all send the whole User as JSON; only the path differs.
     */
    @PUT("user")
    fun updateUser(@Body user: User): Call<SuccessResponse>

    @PUT("user/filters")
    fun saveFilters(@Body user: User): Call<SuccessResponse>

    @PUT("user/settings")
    fun saveSettings(@Body user: User): Call<SuccessResponse>

    /**
     * The Authorization header is passed in by the caller here rather than left to the client.
     */
    @FormUrlEncoded
    @POST("user/push-token")
    fun registerPushNotifications(@Header("Authorization") authorization: String, @Field("token") token: String): Call<SuccessResponse>

    @POST("user/verification")
    fun resendEmailVerification(): Call<SuccessResponse>

    @DELETE("user")
    fun deleteAccount(): Call<SuccessResponse>

    /**
     * Called through the client without a token, so the list can load before sign-in.
     */
    @GET("churches")
    fun getChurches(): Call<List<Church>>

    @GET("study-levels")
    fun getStudyLevels(): Call<List<StudyLevel>>

    @GET("plus/issuers")
    fun getIdealIssuers(): Call<List<IdealIssuer>>

    /**
     * A null issuer id leaves ideal_issuer_id out of the form.
     */
    @FormUrlEncoded
    @POST("plus/purchase")
    fun purchasePlus(@Field("product_id") productId: String, @Field("ideal_issuer_id") idealIssuerId: String?): Call<PurchasePlusResponse>
}
