/*
 * Body of the Spotify token call; the field name matches the JSON key access_token.
 */
package nl.dalvemex.android.data.model.response

class SpotifyTokenResponse {
    var access_token: String? = null
}
