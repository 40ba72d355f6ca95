/*
 * Models a Spotify track and fetches tracks through asynchronous Retrofit calls. The access token
 * lives in default shared preferences under one key. getToken reads that token with a Bearer
 * prefix, and newToken requests a fresh token, stores it and then calls back. fromId and search
 * react to a 401 while retry is true by renewing the token and calling themselves once more with
 * retry false. search also fetches a token first when none is stored. On network failure, each
 * callback gets null.
 */
package nl.dalvemex.android.data.model

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.preference.PreferenceManager

import nl.dalvemex.android.DalvemexApp
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.SpotifyService
import nl.dalvemex.android.data.model.response.SongSearchResponse
import nl.dalvemex.android.data.model.response.SpotifyTokenResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Song {
    var id: String? = null

    private var artists: List<SongArtist>? = null
    /**
     * Joins the names with joinToString's default ", " separator, so artists A and B give "A, B".
     * The result is null when the list is null.
     */
    val artist: String?
        get() = artists?.joinToString { it.name.toString() }

    var name: String? = null

    var album: SongAlbum? = null

    fun openLink(context: Context?) {
        val url = "https://open.spotify.com/track/$id"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A null context means nothing is opened.
        context?.startActivity(intent)
    }

    companion object {
        internal fun getToken(): String {
            // Preferences are read on every call, so a token saved by newToken is used by the next
            // request.
            return "Bearer ${PreferenceManager.getDefaultSharedPreferences(DalvemexApp.appContext).getString("spotify_access_token", "")}"
        }

        fun newToken(callback: (String?) -> Unit) {
            val tokenService: SpotifyService = DalvemexApi.spotifyService.create(SpotifyService::class.java)
            tokenService.getToken().enqueue(object : Callback<SpotifyTokenResponse> {
                override fun onFailure(call: Call<SpotifyTokenResponse>, t: Throwable) {
                    callback(null)
                }

                override fun onResponse(call: Call<SpotifyTokenResponse>, response: Response<SpotifyTokenResponse>) {
                    // The token is saved before the callback runs, so a retried request picks it
                    // up through getToken.
                    PreferenceManager.getDefaultSharedPreferences(DalvemexApp.appContext).edit().putString("spotify_access_token", response.body()?.access_token).apply()
                    callback(response.body()?.access_token)
                }
            })
        }

        /**
         * A 401 fetches a fresh token and tries once more; a second 401 calls back with null.
         */
        fun fromId(id: String, retry: Boolean = true, callback: (Song?) -> Unit) {
            val songService: SpotifyService = DalvemexApi.spotifyService.create(SpotifyService::class.java)
            songService.getSong(id, getToken()).enqueue(object : Callback<Song> {
                override fun onFailure(call: Call<Song>, t: Throwable) {
                    callback(null)
                }

                override fun onResponse(call: Call<Song>, response: Response<Song>) {
                    if (response.code() == 401 && retry) {
                        // The new token value is ignored, and the retry runs even if renewal
                        // failed. Passing false ensures at most one renewal per lookup.
                        newToken { fromId(id, false, callback) }
                        return
                    }

                    // Other error codes also end here, and Retrofit gives a null body for
                    // unsuccessful responses.
                    callback(response.body())
                }
            })
        }

        fun search(query: String, retry: Boolean = true, callback: (List<Song>?, String) -> Unit) {
            val songService: SpotifyService = DalvemexApi.spotifyService.create(SpotifyService::class.java)
            // Wrapping the request in a lambda lets it run either at once or after the first token
            // fetch.
            val searchFunction = {
                songService.searchSongs(query, token = getToken()).enqueue(object : Callback<SongSearchResponse> {
                    override fun onFailure(call: Call<SongSearchResponse>, t: Throwable) {
                        // The query is passed back with every result so callers can tell which
                        // search it answers.
                        callback(null, query)
                    }

                    override fun onResponse(call: Call<SongSearchResponse>, response: Response<SongSearchResponse>) {
                        // As in fromId, a 401 renews the token for one more try.
                        if (response.code() == 401 && retry) {
                            newToken { search(query, false, callback) }
                            return
                        }

                        // This is null if tracks or items is absent, or if the response failed.
                        callback(response.body()?.tracks?.items, query)
                    }
                })
            }

            // Only the "Bearer " prefix means no token is stored yet
            if (getToken().length <= "Bearer ".length) {
                // retry stays true here, so a 401 after this first fetch can still renew the token
                // once more.
                newToken { searchFunction() }
            } else {
                searchFunction()
            }
        }
    }
}
