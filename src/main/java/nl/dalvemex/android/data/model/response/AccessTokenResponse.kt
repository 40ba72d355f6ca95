/*
 * Holds a token reply parsed by Gson; any field whose JSON key is absent keeps its null default.
 */
package nl.dalvemex.android.data.model.response

import com.google.gson.annotations.SerializedName

open class AccessTokenResponse {

    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("token_type")
    var tokenType: String? = null

    @SerializedName("expires_in")
    var expiresIn: Long? = null

    var error: String? = null

}
