package nl.dalvemex.android.data.http

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.util.concurrent.Executor
import nl.dalvemex.android.data.http.service.ChatService
import nl.dalvemex.android.data.http.service.MediaService
import nl.dalvemex.android.data.http.service.UserService
import nl.dalvemex.android.data.model.Church
import nl.dalvemex.android.data.model.IdealIssuer
import nl.dalvemex.android.data.model.MediaItem
import nl.dalvemex.android.data.model.StudyLevel
import nl.dalvemex.android.data.model.User
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit clients of the Dalvemex API and of Spotify. The addresses are read from the
 * system properties dalvemex.api.url and dalvemex.spotify.url each time a client is built.
 */
object DalvemexApi {
    /**
     * Reads and writes dates as ISO 8601 with an offset, e.g. 2024-05-01T12:30:00Z.
     */
    private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create()

    private val client = OkHttpClient()

    // The header is read per request, so a token stored later is sent too.
    private val authClient = client.newBuilder()
        .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", User.authorizationHeader).build()) }
        .build()

    // Callbacks run on the main thread, as Retrofit's own Android platform does on a device.
    private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    private val apiUrl get() = System.getProperty("dalvemex.api.url", "https://api.dalvemex.nl/")

    private fun retrofit(url: String, client: OkHttpClient) = Retrofit.Builder()
        .baseUrl(url)
        .client(client)
        .callbackExecutor(mainThread)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    val service: Retrofit get() = retrofit(apiUrl, authClient)

    val nonAuthService: Retrofit get() = retrofit(apiUrl, client)

    val spotifyService: Retrofit get() = retrofit(System.getProperty("dalvemex.spotify.url", "https://api.spotify.com/"), client)

    /**
     * Calls back with the body of a successful response, or else with the error text.
     */
    private fun <T> Call<T>.then(error: String, callback: (T?, String?) -> Unit) = enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (response.isSuccessful && body != null) callback(body, null) else callback(null, error)
        }

        override fun onFailure(call: Call<T>, t: Throwable) = callback(null, error)
    })

    fun getAllChurches(callback: (churches: List<Church>?, error: String?) -> Unit) =
        nonAuthService.create(UserService::class.java).getChurches().then("De kerken kunnen niet worden geladen", callback)

    fun getStudyLevels(callback: (levels: List<StudyLevel>?, error: String?) -> Unit) =
        nonAuthService.create(UserService::class.java).getStudyLevels().then("De opleidingsniveaus kunnen niet worden geladen", callback)

    fun getIdealIssuers(callback: (issuers: List<IdealIssuer>?, error: String?) -> Unit) =
        service.create(UserService::class.java).getIdealIssuers().then("De banken kunnen niet worden geladen", callback)

    /**
     * Asks for a checkout URL for the Plus product, paid through the given iDEAL issuer.
     */
    fun purchasePlus(productId: String, idealIssuerId: String?, callback: (url: String?, error: String?) -> Unit) =
        service.create(UserService::class.java).purchasePlus(productId, idealIssuerId)
            .then("Kan Dalvemex Plus niet aanschaffen") { body, error -> callback(body?.checkoutUrl, error) }

    /**
     * Uploads the image; avatar 0 makes it the avatar, null adds it to the media list.
     */
    fun uploadImage(file: File, avatar: Int?, callback: (media: List<MediaItem>?, error: String?) -> Unit) {
        val image = MultipartBody.Part.createFormData("image", file.name, RequestBody.create(MediaType.parse("image/*"), file))
        val avatarPart = avatar?.let { RequestBody.create(MediaType.parse("text/plain"), it.toString()) }
        service.create(MediaService::class.java).uploadImage(image, avatarPart).then("De foto kan niet worden geupload", callback)
    }

    fun signOut(callback: (error: String?) -> Unit) =
        service.create(UserService::class.java).signOut().then("Je kan niet worden uitgelogd") { _, error -> callback(error) }

    /**
     * Calls back with null once the server reports the message as sent.
     */
    fun sendMessage(text: String?, conversationId: Int, callback: (error: String?) -> Unit) =
        service.create(ChatService::class.java).sendMessage(conversationId, text)
            .then("Bericht kan niet worden verzonden") { body, error -> callback(if (body?.status == true) null else error ?: "Bericht kan niet worden verzonden") }
}
