/*
 * Retrofit endpoints on the Spotify base URL: a token fetch, one track by id and a track search.
 * The two later calls take the token as their Authorization header.
 */
package nl.dalvemex.android.data.http.service

import nl.dalvemex.android.data.model.Song
import nl.dalvemex.android.data.model.response.SongSearchResponse
import nl.dalvemex.android.data.model.response.SpotifyTokenResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The Spotify Web API; token is "Bearer <access token>".
 */
interface SpotifyService {
    @POST("api/token")
    fun getToken(): Call<SpotifyTokenResponse>

    @GET("v1/tracks/{id}")
    fun getSong(@Path("id") id: String, @Header("Authorization") token: String): Call<Song>

    /**
     * type has a default but token comes after it, so callers pass token by name, e.g.
     * searchSongs(q, token = t).
     */
    @GET("v1/search")
    fun searchSongs(@Query("q") query: String, @Query("type") type: String = "track", @Header("Authorization") token: String): Call<SongSearchResponse>
}
