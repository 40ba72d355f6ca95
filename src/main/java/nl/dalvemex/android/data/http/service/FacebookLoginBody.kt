package nl.dalvemex.android.data.http.service

import com.google.gson.annotations.SerializedName

/**
 * The Facebook access token the server signs in with.
 */
class FacebookLoginBody(@SerializedName("access_token") val accessToken: String?)
